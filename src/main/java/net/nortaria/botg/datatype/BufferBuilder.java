/*
 * Maps a requested element class to a Buffer of that element type. createBufferByType tests exact
 * class equality, so Long.class or Float.class match nothing and yield null, while Number.class
 * gives a buffer that accepts any Number.
 */
package net.nortaria.botg.datatype;

public class BufferBuilder {

	/**
	 * Returns null both for a null type and for any class not listed, and the data sources then
	 * hold a null buffer. The unchecked casts only relabel the generic type, so the caller's T is
	 * never checked against the buffer's element class.
	 */
	public static <T> Buffer<T> createBufferByType(Class<?> type, String bufferName, int maxBufferSize) {
		
		if (type == null) { return null; }
		if (type.equals(Double.class)) { return (Buffer<T>) createDoubleBuffer(bufferName, maxBufferSize); }
		if (type.equals(Double[].class)) { return (Buffer<T>) createDoubleArrayBuffer(bufferName, maxBufferSize); }
		if (type.equals(Integer.class)) { return (Buffer<T>) createIntBuffer(bufferName, maxBufferSize); }
		if (type.equals(int[].class)) { return (Buffer<T>) createIntArrayBuffer(bufferName, maxBufferSize); }
		if (type.equals(Number.class)) { return (Buffer<T>) createNumberBuffer(bufferName, maxBufferSize); }
		if (type.equals(Object.class)) { return (Buffer<T>) createObjectBuffer(bufferName, maxBufferSize); }
		if (type.equals(Byte.class)) { return (Buffer<T>) createByteBuffer(bufferName, maxBufferSize); }
		if (type.equals(byte[].class)) { return (Buffer<T>) createByteArrayBuffer(bufferName, maxBufferSize); }
		return null;
	}
	
	public static Buffer<Byte> createByteBuffer(String bufferName, int maxBufferSize) {
		// The true argument requests a fair ArrayBlockingQueue, so blocked threads are served in
		// arrival order.
		return new Buffer<Byte>(maxBufferSize, true, bufferName);
	}

	public static Buffer<byte[]> createByteArrayBuffer(String bufferName, int maxBufferSize) {
		return new Buffer<byte[]>(maxBufferSize, true, bufferName);
	}
	
	public static Buffer<double[]> createDoubleArrayBuffer(String bufferName, int maxBufferSize) {
		return new Buffer<double[]>(maxBufferSize, true, bufferName);
	}
	
	public static Buffer<int[]> createIntArrayBuffer(String bufferName, int maxBufferSize) {
		return new Buffer<int[]>(maxBufferSize, true, bufferName);
	}
	
	public static Buffer<Integer> createIntBuffer(String bufferName, int maxBufferSize) {
		return new Buffer<Integer>(maxBufferSize, true, bufferName);
	}
	
	public static Buffer<Double> createDoubleBuffer(String bufferName, int maxBufferSize) {
		return new Buffer<Double>(maxBufferSize);
	}
	
	public static Buffer<Number> createNumberBuffer(String bufferName, int maxBufferSize) {
		return new Buffer<Number>(maxBufferSize, true, bufferName);
	}
	
	public static Buffer<Object> createObjectBuffer(String bufferName, int maxBufferSize) {
		return new Buffer<Object>(maxBufferSize, true, bufferName);
	}	
}
