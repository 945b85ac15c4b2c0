/*
 * Wraps an I2C device, chosen by bus number and device address, as a data source. connect builds
 * the device, isConnected reports whether one has been built, and disconnect logs and closes it.
 * startSubscription starts one observer thread for each registered data channel, and each observer
 * reads a clock picked by the source's accuracy. Adding a subscription by definition string is
 * rejected with an exception.
 */
package net.nortaria.botg.datasources;

import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.i2c.MyI2CDevice;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;

public class MyI2CDataSource extends MyDataSource
{
	private MyI2CDevice device = null;
	private int busNumber = 0;
	private int deviceAddress = 0;
	
	
	/**
	 * Uses a sampling period of 100 with millisecond accuracy and no source timestamp; bus number
	 * and device address stay 0.
	 */
	public MyI2CDataSource(String name) 
	{
		super(100, Accuracy.MILLI_SECONDS, name, false);
	}

	public MyI2CDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp,
			int busNumber, int deviceAddress) 
	{
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);
		this.busNumber = busNumber;
		this.deviceAddress = deviceAddress;
	}
	
	/**
	 * Every setting comes from the config option map. deviceAddress goes through Integer.decode,
	 * so a hex form works (for example "0x48" gives 72), while busNumber and samplingPeriod must
	 * be plain decimal. A missing numeric key throws, and a missing hasSourceTimestamp parses as
	 * false.
	 */
	public MyI2CDataSource(MyGatewayConfig config) 
	{
		this(Integer.parseInt(config.getConfigOptionMap().get("samplingPeriod")),
			 Accuracy.convertFromString(config.getConfigOptionMap().get("accuracy")),
			 config.getConfigFor(),
			 Boolean.parseBoolean(config.getConfigOptionMap().get("hasSourceTimestamp")),
			 Integer.parseInt(config.getConfigOptionMap().get("busNumber")),
			 Integer.decode(config.getConfigOptionMap().get("deviceAddress"))
			);	
	}
	
	@Override
	public boolean connect() 
	{		
		// Each call builds a new device object, and the method reports true whatever state the
		// device is in.
		device = new MyI2CDevice(busNumber, deviceAddress);
		return true;
	}

	@Override
	public boolean disconnect() 
	{
		logger.log(getClass().getName() + "'" + name + "'is being disconnected" );
		device.close();
		return true;
	}

	@Override
	public boolean isConnected() 
	{
		// disconnect does not reset the field to null, so once connect has run this keeps
		// returning true.
		if (device != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void startSubscription(boolean multiThreading) 
	{
		if (multiThreading)
		{
			logger.log(Log.Level.WARNING, "multiThreading is not supported yet");
		}
		
		// One observer is started per entry in dataChannels, so with no channels nothing starts;
		// each observer is bound to this source, not to a channel.
		for (DataChannel dc : dataChannels) 
		{
			startObserverThread(new MyI2CObserver(this));
		}
	}
	
	@Override
	public void startSubscription() 
	{
		startSubscription(false);
	}
	
	@Override
	public void addSubscription(String definition) throws MyDataSourceException 
	{
		// Subscriptions for this source cannot be added by definition, so this call always throws.
		throw new MyDataSourceException("this method is not implemented " + getClass().getName());		
	}
	
	
	private class MyI2CObserver extends MyObserver
	{
		private MyI2CDataSource i2cSource = null;
		
		public MyI2CObserver(MyI2CDataSource i2cSource)
		{
			this.i2cSource = i2cSource;
		}
		
		public void update()
		{
			long currentTime = 0;

			// NANO_SECONDS and INSTANT read System.nanoTime, a monotonic counter rather than
			// wall-clock time. MILLI_SECONDS and any unlisted value read System.currentTimeMillis.
			// UNDEFINED only logs an error, so the time stays 0.
			switch (i2cSource.accuracy) 
			{
				case NANO_SECONDS:
					currentTime = System.nanoTime();
					break;
				case MILLI_SECONDS:
					currentTime = System.currentTimeMillis();
					break;
				case INSTANT:
					currentTime = System.nanoTime();
					break;
				case UNDEFINED: 
					i2cSource.logger.log(Log.Level.ERROR, "undefined accuracy definition cannot be resolved.");
					break;
				default:
					currentTime = System.currentTimeMillis();
					break;
			}
		}
	}
		
	
}
