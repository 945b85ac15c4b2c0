/*
 * Manual harness for the TCP data sources; main runs only test2. Each of the first three tests
 * builds an int-array buffer, sends a sample-count parameter, receives and then disconnects. test2
 * calls receiveDataForBuffer with true, followed by writeBufferToFileWithTimeout with a timeout of
 * 250 and async false, and times the run. test3 drives MyUSBDUXDataSource2 synchronously and only
 * times receiving. test4 just constructs a MyTCPClientBufferSource.
 */
package net.nortaria.botg.dux;

import net.nortaria.botg.datasources.buffersource.MyTCPClientBufferSource;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.datatype.BufferBuilder;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.time.TimeUtility;

public class UnitTest_MyUSBDUXDataClient
{
	public static void main(String[] args)
	{
		test2();
	}

	public static void test1()
	{
		MyUSBDUXDataSource cli = null;

		Buffer<int[]> db = BufferBuilder.createIntArrayBuffer("USB_DUX_CH1", 250000);

		cli = new MyUSBDUXDataSource(db, "192.168.0.111", 2020, 512);
		cli.setNumberOfSamples(1000000);

		cli.receiveDataForBuffer();
		// true drains the buffer into the file and true turns on the size logging.
		cli.writeBufferToFile("C:\\Users\\jdoe\\Downloads\\test\\test.dat", true, true);
	}

	public static void test2()
	{
		MyUSBDUXDataSource cli = null;

		Buffer<int[]> db = BufferBuilder.createIntArrayBuffer("USB_DUX_CH1", 250000);

		cli = new MyUSBDUXDataSource(db, "192.168.0.111", 2020, 512);
		cli.setNumberOfSamples(10000000);

		TimeUtility tim = new TimeUtility();

		tim.startTimer();

		cli.receiveDataForBuffer(true);
		cli.writeBufferToFileWithTimeout("D:\\Github\\MATLAB\\ControlSystems\\Measurement\\USB_DUX\\test.dat", true, true, 250, false);
		tim.getTimeElapsed();

		cli.disconnect();
	}

	public static void test3()
	{
		MyUSBDUXDataSource2 cli = null;

		Buffer<int[]> db = BufferBuilder.createIntArrayBuffer("USB_DUX_CH1", 250000);

		cli = new MyUSBDUXDataSource2(db, "192.168.1.152", 2020, 512);
		// For MyUSBDUXDataSource2 this sends #HANDSHAKE#SET_PARAM:N=1000000 before
		// receiveDataForBuffer issues the start command.
		cli.setNumberOfSamples(1000000);

		TimeUtility tim = new TimeUtility();

		tim.startTimer();

		// Blocks until receiveBytes returns null. No text writer runs afterwards, so the samples
		// stay in db apart from the raw copy made while receiving.
		cli.receiveDataForBuffer();
		tim.getTimeElapsed();

		cli.disconnect();
	}

	public static void test4()
	{
		MyTCPClientBufferSource<byte[]> target = new MyTCPClientBufferSource<>(
				-1,
				Accuracy.INSTANT,
				"TCPBUFFERSOURCE1",
				false,
				byte[].class,
				200000,
				"192.168.1.152",
				2020,
				512,
				100,
				true);
	}
}
