/*
 * Pushes 0 through 1999 into a Buffer created with 1000 and prints its string form.
 */
package net.nortaria.botg.testing;

import net.nortaria.botg.datatype.Buffer;

public class UnitTest_Buffer {

	public static void main(String[] args) {
		test1();
	}

	private static void test1() {

		Buffer<Integer> buffer = new Buffer<Integer>(1000);

		for (int i = 0; i < 2000; i++)
			buffer.push(i);

		System.out.println(buffer.toString());

	}

}
