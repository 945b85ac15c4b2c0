/*
 * Declares the checked exception thrown when a buffer sink is constructed with an unsuitable
 * buffer source.
 */
package net.nortaria.botg.datasinks.buffersink;

public interface MyDataBufferSinkInterface {

	public class MyDataBufferSinkException extends Exception {

		private static final long serialVersionUID = 7645980288014112034L;

		public MyDataBufferSinkException(String msg) {
			super(msg);
		}

	}

}
