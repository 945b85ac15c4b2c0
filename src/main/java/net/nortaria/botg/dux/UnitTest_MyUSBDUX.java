/*
 * Manual hardware harness for MyUSBDUX. main runs only test1, which connects, requests a
 * measurement of 1000000, prints the returned array and then ends the JVM. test2 and test3 are not
 * called from main. test2 passes a file path to getMeasurementAsync, and test3 sets a sample
 * count, calls startLoop and then sleeps forever.
 */
package net.nortaria.botg.dux;

import java.util.Arrays;

import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.buffersink.MyDataBufferSinkInterface;
import net.nortaria.botg.datasources.MyDataSourceInterface;

public class UnitTest_MyUSBDUX
{
	// region methods
	public static void main(String[] args) throws MyDataBufferSinkInterface.MyDataBufferSinkException, MyDataSourceInterface.MyDataSourceException, MyDataSinkInterface.MyDataSinkException {
		test1();
		// System.exit ends the JVM even if threads started by the test are still running.
		System.exit(0);
	}

	private static void test1() throws MyDataBufferSinkInterface.MyDataBufferSinkException {
		MyUSBDUX dux = new MyUSBDUX("192.168.1.152", 2020, 512, 100, 25000, "D:\\mess_ae_only\\test\\AE\\", "ae_dux_int16", 20_000_000, 200);

		dux.connect();

		int[] intAr = dux.getMeasurement(1000000);

		System.out.println(Arrays.toString(intAr));



	}

	private static void test2() throws MyDataBufferSinkInterface.MyDataBufferSinkException {
		MyUSBDUX dux = new MyUSBDUX("192.168.1.152", 2020, 512, 500, 25000, "D:\\mess_ae_only\\test\\AE\\", "ae_dux_int16", 20_000_000, 200);

		dux.connect();

		dux.getMeasurementAsync(1000000, "D:\\mess_ae_only\\test\\AE\\test1.bin");
	}

	private static void test3() throws MyDataBufferSinkInterface.MyDataBufferSinkException, MyDataSourceInterface.MyDataSourceException, MyDataSinkInterface.MyDataSinkException {
		MyUSBDUX dux = new MyUSBDUX("192.168.1.152", 2020, 512, 500, 25000,  "D:\\mess_ae_only\\test\\AE\\", "ae_dux_int16", 20_000_000, 200);

		dux.connect();

		dux.setNumberOfSamples(20_000_000);

		dux.startLoop();

		// The endless sleep keeps main alive while work started by startLoop goes on. An interrupt
		// is printed and the loop continues.
		while (true)
		{
			try
			{
				Thread.sleep(2000);

			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	// endregion methods
}
