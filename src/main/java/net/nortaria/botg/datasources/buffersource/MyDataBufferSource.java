/*
 * Base for data sources that collect incoming values in a Buffer. The constructor asks
 * BufferBuilder for a buffer matching the element class, subclasses push into it, and readers
 * reach it through getDataBuffer.
 */
package net.nortaria.botg.datasources.buffersource;

import java.util.UUID;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.datatype.BufferBuilder;
import net.nortaria.botg.gateway.datatypes.Accuracy;

public abstract class MyDataBufferSource<T> extends MyDataSource {

	protected Buffer<T> dataBuffer = null;

	public MyDataBufferSource() {
		// This passes a null buffer class, for which BufferBuilder returns null, so dataBuffer
		// stays null until setDataBuffer supplies one.
		this(-1, Accuracy.UNDEFINED, MyDataBufferSource.class.getSimpleName() + "[" + UUID.randomUUID().toString() + "]", false, null, 0);
	}
	
	public MyDataBufferSource(	int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, 
								Class<?> bufferType, int maxBufferSize) {
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);
		this.dataBuffer = BufferBuilder.createBufferByType(bufferType, Buffer.class.getSimpleName() + "[" + name + "]", maxBufferSize);
	}


	public void setDataBuffer(Buffer<T> dataBuffer) {
		this.dataBuffer = dataBuffer;
	}
	public Buffer<T> getDataBuffer() {
		return dataBuffer;
	}
}
