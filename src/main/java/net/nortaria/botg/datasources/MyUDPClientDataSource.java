package net.nortaria.botg.datasources;

import net.nortaria.botg.gateway.datatypes.Accuracy;

/**
 * UDP client source: every operation is a stub, and connect and isConnected always report false.
 */
public class MyUDPClientDataSource extends MyDataSource {

	public MyUDPClientDataSource(String name) {
		this(100, Accuracy.MILLI_SECONDS, name, false);
	}

	public MyUDPClientDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp) {
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);
	}

	@Override
	public boolean connect() {
		// TODO Auto-generated method stub
		return false;
	}

	@Override
	public boolean isConnected() {
		// TODO Auto-generated method stub
		return false;
	}

	@Override
	public boolean disconnect() {
		// disconnect logs but reports false, because nothing is ever opened.
		logger.log(getClass().getName() + "'" + name + "'" + "is being disconnected");
		// TODO Auto-generated method stub
		return false;
	}

	@Override
	public void startSubscription(boolean multiThreading) {
		// TODO Auto-generated method stub
		
	}

	@Override
	public void startSubscription() {
		// TODO Auto-generated method stub
		
	}

	@Override
	public void addSubscription(String definition) throws MyDataSourceException {
		// TODO Auto-generated method stub
		
	}

}
