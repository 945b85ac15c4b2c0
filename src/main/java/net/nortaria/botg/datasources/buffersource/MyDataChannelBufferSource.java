/*
 * Data source that copies values from a DataChannel into a Number buffer: each observer update
 * pushes the channel's current value, and the buffer drops its oldest element when full.
 * Connecting and disconnecting do nothing, and being connected only means that a channel was
 * given.
 */
package net.nortaria.botg.datasources.buffersource;

import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.observer.MyObserver;

public class MyDataChannelBufferSource extends MyDataBufferSource {

	private DataChannel dataChannel = null;
	
	public MyDataChannelBufferSource(int samplingPeriod, Accuracy accuracy,
			String name, boolean hasSourceTimestamp, int maxBufferSize,
			DataChannel dataChannel) {
		
		super(samplingPeriod, accuracy, name, hasSourceTimestamp, Number.class, maxBufferSize);
		this.dataChannel = dataChannel;
	}

	@Override
	public boolean connect() {
		return true;
	}

	@Override
	public boolean isConnected() {
		// Connected means only that a channel was supplied at construction; calling connect() does
		// not change the result.
		if (dataChannel != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean disconnect() {
		return true;
	}

	@Override
	public void addSubscription(String definition) throws MyDataSourceInterface.MyDataSourceException {
		// add e.g. a device name to a request poller
	}

	@Override
	public void startSubscription(boolean multiThreading) throws MyDataSourceInterface.MyDataSourceException {
		
		startObserverThread(new DataChannelBufferObserver(this));
	}

	@Override
	public void startSubscription() throws MyDataSourceInterface.MyDataSourceException {
		// calls the method "startSubscription(boolean multiThreading)" with multiThreading=false
		startSubscription(false);
	}

	
	/**
	 * Returns a fresh observer without starting it, whereas startSubscription hands a new one
	 * straight to startObserverThread.
	 */
	public DataChannelBufferObserver createObserver() {
		return new DataChannelBufferObserver(this);
	}
	
	public class DataChannelBufferObserver extends MyObserver {

		private MyDataChannelBufferSource bufferSource = null;
		
		public DataChannelBufferObserver(MyDataChannelBufferSource bufferSource) {
			this.bufferSource = bufferSource;
		}

		@Override
		public void update() {
			// This reads the outer source's dataChannel directly, so a null channel makes this
			// call throw NullPointerException.
			this.bufferSource.getDataBuffer().push(bufferSource.dataChannel.getValue());
		}
	
	}

}
