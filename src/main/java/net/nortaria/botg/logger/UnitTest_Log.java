/*
 * Entry point that only constructs a Log, which is otherwise unused.
 */
package net.nortaria.botg.logger;

public class UnitTest_Log {
	
	public static void main(String[] args) {
		@SuppressWarnings("unused")
		Log log = new Log();
	}

}
