/*
 * Fixed-capacity byte history that keeps the newest byte at index 0. add grows the array by one
 * until it reaches maxSize, then shifts every byte one place right and drops the last one.
 */
package net.nortaria.botg.datatype;

import java.util.Arrays;

public class ByteFiFo {

	private int maxSize = 0;
	private byte[] bytes = null;
	
	public static void main(String[] args) {

		ByteFiFo fifo = new ByteFiFo(3);
		fifo.add((byte)4);
		fifo.add((byte)3);
		fifo.add((byte)0);
		fifo.add((byte)0);
		// Prints [0, 0, 3]: after 4, 3 and 0 the array is [0, 3, 4], and the fourth add, at
		// maxSize 3, shifts it to [0, 0, 3].
		System.out.println(Arrays.toString(fifo.bytes));
	}
	
	public ByteFiFo(int maxSize) {
		
		this.maxSize = maxSize;
	}
	
	public void add(byte newByte) {
		
		if (bytes == null) {
			bytes = new byte[1];
			bytes[0] = newByte;
		} else {
			if (bytes.length > 0) {
				shift(newByte);				
			}
		}
	}
	
	/**
	 * inserts the new byte at the front, dropping the last byte once maxSize is reached
	 * @param newByte
	 */
	private void shift(byte newByte) {
		
		if (bytes.length >= maxSize) {
			byte[] tBytes = bytes;
			// Source and destination are the same array; arraycopy handles the overlap as if
			// through a temporary copy, so each byte moves exactly one place right.
			System.arraycopy(tBytes, 0, bytes, 1, tBytes.length-1);
			bytes[0] = newByte;
		} else {
			byte[] tBytes = bytes;
			bytes = new byte[bytes.length+1];
			bytes[0] = newByte;
			System.arraycopy(tBytes, 0, bytes, 1, tBytes.length);
		}
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
