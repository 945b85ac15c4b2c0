/*
 * Contract for a data sink. The connection methods report success as a boolean, and the publishing
 * methods signal failure with the nested checked MyDataSinkException.
 */
package net.nortaria.botg.datasinks;

public interface MyDataSinkInterface {
	public boolean connect();
	public boolean isConnected();
	public boolean disconnect();
	
	public void startPublishing() throws MyDataSinkException;
	public void startPublishing(boolean multiThreading) throws MyDataSinkException;
	
	public void addPublishing(String definition) throws MyDataSinkException;
	
	public void stopPublishing();

	/**
	 * Exception for MyDataSink.
	 *
	 */
	public class MyDataSinkException extends Exception {
		private static final long serialVersionUID = 7645980288014112035L;
	
		/**
		 * Create a new MyDataSinkException.
		 * 
		 * @param message
		 */
		public MyDataSinkException(String message) {
			super(message);
		}
	}
}
