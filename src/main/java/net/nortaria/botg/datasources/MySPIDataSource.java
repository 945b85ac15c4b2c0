/*
 * Declares an SPI data source with default settings. connect and disconnect report false,
 * isConnected reports true, and the subscription methods do nothing.
 */
package net.nortaria.botg.datasources;

import net.nortaria.botg.gateway.datatypes.Accuracy;

public class MySPIDataSource extends MyDataSource 
{

	/**
	 * Applies a sampling period of 100, millisecond accuracy and no source timestamp.
	 */
	public MySPIDataSource(String name) 
	{
		this(100, Accuracy.MILLI_SECONDS, name, false);
	}

	public MySPIDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimeStamp) 
	{
		super(samplingPeriod, accuracy, name);
	}
	
	@Override
	public boolean connect() 
	{
		return false;
	}

	@Override
	public boolean disconnect() 
	{
		logger.log(getClass().getName() + "'" + name + "'is being disconnected" );
		return false;
	}

	@Override
	public boolean isConnected() 
	{
		return true;
	}

	@Override
	public void startSubscription(boolean multiThreading) 
	{
		
	}
	
	@Override
	public void startSubscription() 
	{
		
	}
	
	
	@Override
	public void addSubscription(String definition) throws MyDataSourceException 
	{
		
	}

	
}
