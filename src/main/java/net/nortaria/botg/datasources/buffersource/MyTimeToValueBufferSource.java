/*
 * Data source that samples a TimeToValueSource into a Number buffer, 10000 elements by default:
 * each observer update pushes the source's current value, and the oldest value is dropped once the
 * buffer is full. It counts as connected when both the source and the buffer exist, and connect
 * only reports that state.
 */
package net.nortaria.botg.datasources.buffersource;

import java.util.UUID;

import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.signals.TimeToValueSource;

public class MyTimeToValueBufferSource extends MyDataBufferSource<Number> {

	private TimeToValueSource timeToValueSource = null;
	private String bufferName = "BUFFER1";
	
	public MyTimeToValueBufferSource(TimeToValueSource timeToValueSource) {
		// The default name is the class name plus a random UUID, so two default instances get
		// different names.
		this(MyTimeToValueBufferSource.class.getSimpleName()
				+ " [" + UUID.randomUUID().toString() + "]", false, timeToValueSource, 10000);
	}

	public MyTimeToValueBufferSource(String name, boolean hasSourceTimestamp, TimeToValueSource timeToValueSource, int bufferSize) {
		
		super(-1, Accuracy.INSTANT, name, hasSourceTimestamp, Number.class, bufferSize);
		this.timeToValueSource = timeToValueSource;
	}
	
	@Override
	public boolean connect() {
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		// Both operands are evaluated because & does not short-circuit; neither has side effects,
		// so the result matches that of &&.
		if ((timeToValueSource != null) & (getDataBuffer() != null)) {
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
		// This delegates to the no-argument overload, the reverse of the other buffer sources, so
		// multiThreading has no effect here.
		startSubscription();
	}

	@Override
	public void startSubscription() throws MyDataSourceInterface.MyDataSourceException {
		// starts an observer thread which pushes the current value of the source to the buffer
		startObserverThread(new TimeToValueBufferObserver(this));
	}

	private class TimeToValueBufferObserver extends MyObserver {

		private MyTimeToValueBufferSource bufferSource = null;
		
		public TimeToValueBufferObserver(MyTimeToValueBufferSource bufferSource) {
			this.bufferSource = bufferSource;
		}

		@Override
		public void update() {
			this.bufferSource.getDataBuffer().push(bufferSource.timeToValueSource.value());
		}
	
	}

}
