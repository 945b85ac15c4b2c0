package net.nortaria.botg.array;

import java.nio.ByteBuffer;

/**
 * Array conversions between numbers and bytes; multi-byte values are big endian.
 */
public class ArrayUtility {

	/**
	 * Linear search over the whole array; an empty array gives false.
	 */
	public static boolean isIntInArray(int[] array, int value) {
		for (int i : array) {
			if (i == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps each even byte with the following odd byte, e.g. 0x12 0x34 becomes 0x34 0x12. A last
	 * unpaired byte stays in place.
	 */
	public static byte[] switchOddToEvenBytes(byte[] bytes) {
		// The clone keeps the input unchanged and leaves the last byte in place for an odd length.
		// The swaps read from the original array, so overwriting the copy cannot corrupt them.
		byte[] switched = bytes.clone();
		for (int i = 0; i + 1 < switched.length; i += 2) {
			switched[i] = bytes[i + 1];
			switched[i + 1] = bytes[i];
		}
		return switched;
	}

	/**
	 * Joins each group of bytesPerInt bytes (big endian, unsigned) to one int, e.g. 0x01 0x02 with
	 * 2 bytes per int gives 258.
	 */
	public static int[] bytesToInt(byte[] bytes, int bytesPerInt) {
		// Bytes left over that do not fill a group are dropped, e.g. 5 bytes at 2 per int give 2
		// ints. With more than 4 bytes per int, the first bytes are shifted out of the int.
		int[] ints = new int[bytes.length / bytesPerInt];
		for (int i = 0; i < ints.length; i++) {
			int value = 0;
			for (int b = 0; b < bytesPerInt; b++) {
				// The & 0xFF stops a negative byte from sign extending into the higher bits, e.g.
				// 0xFF adds 255, not -1.
				value = (value << 8) | (bytes[i * bytesPerInt + b] & 0xFF);
			}
			ints[i] = value;
		}
		return ints;
	}

	/**
	 * The bytes of a number in the width of its type: Byte 1, Short 2, Integer and Float 4, Long
	 * and Double (and any other Number, as double) 8.
	 */
	public static byte[] convertNumberToBytes(Number n) {
		if (n instanceof Byte) {
			return new byte[] { n.byteValue() };
		} else if (n instanceof Short) {
			return ByteBuffer.allocate(2).putShort(n.shortValue()).array();
		} else if (n instanceof Integer) {
			return ByteBuffer.allocate(4).putInt(n.intValue()).array();
		} else if (n instanceof Float) {
			return ByteBuffer.allocate(4).putFloat(n.floatValue()).array();
		} else if (n instanceof Long) {
			return ByteBuffer.allocate(8).putLong(n.longValue()).array();
		}
		return ByteBuffer.allocate(8).putDouble(n.doubleValue()).array();
	}

	/**
	 * Every number as a 64 bit double (the width the callers pass).
	 */
	public static byte[] convertNumberArrayToByteArray(Number[] numbers, int bits) {
		// putDouble writes 8 bytes per number, so bits must be 64 for the buffer to fit, e.g. 3
		// numbers give 24 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(numbers.length * bits / 8);
		for (Number n : numbers) {
			buffer.putDouble(n.doubleValue());
		}
		return buffer.array();
	}
}
