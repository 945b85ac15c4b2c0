/*
 * Base for sinks that read from a typed data buffer source rather than a named data source. It
 * hands MyDataSink an empty source name and a false acquire flag, and keeps the buffer source, the
 * element type and its own acquire flag. The constructor accepts a null source or one whose direct
 * superclass name contains MyDataBufferSource's simple name, and throws otherwise.
 */
package net.nortaria.botg.datasinks.buffersink;

import java.util.UUID;

import net.nortaria.botg.datasinks.MyDataSink;
import net.nortaria.botg.datasources.buffersource.MyDataBufferSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;

public abstract class MyDataBufferSink extends MyDataSink implements MyDataBufferSinkInterface {

	private MyDataBufferSource<?> bufferSource = null;
	private boolean acquireDataBuffersAfterPublishing = false;
	private Class<?> type = null;

	public MyDataBufferSink() throws MyDataBufferSinkException {
		// Defaults: no source, no type, sampling period -1, INSTANT accuracy and a name made
		// unique with a random UUID.
		this(null, null, -1, Accuracy.INSTANT, MyDataBufferSink.class.getSimpleName() + " [" + UUID.randomUUID().toString() + "]", false, false, false, false);
	}

	public MyDataBufferSink(MyDataBufferSource<?> bufferSource, Class<?> type, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataBuffersAfterPublishing) throws MyDataBufferSinkException {
		super("", samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, false);

		this.bufferSource = bufferSource;
		this.type = type;
		this.acquireDataBuffersAfterPublishing = acquireDataBuffersAfterPublishing;

		// Only the direct superclass is inspected: a source extending MyDataBufferSource passes,
		// while one extending a subclass of it fails unless that subclass's name also contains
		// "MyDataBufferSource".
		if (bufferSource == null || bufferSource.getClass().getSuperclass().getName().contains(MyDataBufferSource.class.getSimpleName())) {
			// no source set yet or source is fine
		} else {
			throw new MyDataBufferSinkException(bufferSource.getClass().getName() + " is not a valid " +
					MyDataBufferSource.class.getName() + " (sub)class");
		}
	}

	public boolean isAcquireDataBuffersAfterPublishing() {
		return acquireDataBuffersAfterPublishing;
	}

	public void setAcquireDataBuffersAfterPublishing(boolean acquireDataBuffersAfterPublishing) {
		this.acquireDataBuffersAfterPublishing = acquireDataBuffersAfterPublishing;
	}

	public MyDataBufferSource<?> getBufferSource() {
		return bufferSource;
	}

	public Class<?> getType() {
		return type;
	}

}
