package net.nortaria.botg.datatype;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Ring buffer: pushing into a full buffer drops the oldest element. numOfElements is a separate
 * count that only push, pull and flush keep in step, one thread at a time.
 */
public class Buffer<T> extends ArrayBlockingQueue<T> {

	private static final long serialVersionUID = 1L;
	
	private int maxBufferSize = 1;
	// read by other threads than the one that pushes, e.g. writers polling for new elements
	private volatile int numOfElements = 0;
	private String name = Buffer.class.getSimpleName() + " [" + UUID.randomUUID().toString() + "]";

	
	public Buffer(int maxBufferSize) {
		super(maxBufferSize, true);
		this.maxBufferSize = maxBufferSize;
	}
	
	public Buffer(int maxBufferSize, boolean fair) {
		super(maxBufferSize, fair);
		this.maxBufferSize = maxBufferSize;
	}
	
	public Buffer(int maxBufferSize, boolean fair, String name) {
		super(maxBufferSize, fair);
		this.maxBufferSize = maxBufferSize;
		this.name = name;
	}
	
	/**
	 * Copies only the capacity; contents and name are not taken over.
	 */
	public Buffer(Buffer<?> buffer) {
		// create a buffer with buffer dimensions
		super(buffer.maxBufferSize, true);
		this.maxBufferSize = buffer.maxBufferSize;
	}
	
	public synchronized void push(T classObject) {
		
		try {
			// add throws IllegalStateException when full; dropping the head and retrying keeps the
			// newest value. With capacity 3 holding {a,b,c}, pushing d gives {b,c,d}.
			super.add(classObject);
			numOfElements++;
		} catch (IllegalStateException ise) {
			// only if buffer is full
			pull();
			push(classObject);
		}
	}

	public synchronized T pull() {
		T element = super.poll();
		// poll returns null only if the buffer is empty
		if (element != null) {
			numOfElements--;
		}
		return element;
	}
	
	public Object[] toObjectArray(boolean removeElements) {
		
		Object[] ar = null;
		if (removeElements) {
			// The element count is read once, so elements pushed concurrently during the loop are
			// not included.
			Object firstElement = peek();
			int numOfBufferElems = getNumOfElements();
			int totalSize = 0;
			// Every element is assumed to have the same length as the head element.
			if (firstElement instanceof int[] || firstElement instanceof double[]) {
				// array for observation
				totalSize = numOfBufferElems * Array.getLength(firstElement);
				ar = new Object[totalSize];
				int c = -1;
				Object bufferElem = null;
				for (int i=0; i<numOfBufferElems; i++) {
					// get each field of observation array, boxed
					bufferElem = pull();
					for (int j=0; j<Array.getLength(bufferElem); j++) {
						c++;
						ar[c] = Array.get(bufferElem, j);
					}
				}
			} else {
				// single value
				totalSize = numOfBufferElems;
				ar = new Object[totalSize];
				for (int i=0; i<numOfBufferElems; i++) {
					ar[i] = pull();
				}
			}
			return ar;
		} else {
			// a copy is drained, so this buffer keeps its elements
			Buffer<T> buffer = new Buffer<T>(this);
			for (T elem : this) buffer.push(elem);
			Object firstElement = buffer.peek();
			int numOfBufferElems = buffer.getNumOfElements();
			int totalSize = 0;
			if (firstElement instanceof int[] || firstElement instanceof double[]) {
				// array for observation
				totalSize = numOfBufferElems * Array.getLength(firstElement);
				ar = new Object[totalSize];
				int c = -1;
				Object bufferElem = null;
				for (int i=0; i<numOfBufferElems; i++) {
					// get each field of observation array, boxed
					bufferElem = buffer.pull();
					for (int j=0; j<Array.getLength(bufferElem); j++) {
						c++;
						ar[c] = Array.get(bufferElem, j);
					}
				}
			} else {
				// single value
				totalSize = numOfBufferElems;
				ar = new Object[totalSize];
				for (int i=0; i<numOfBufferElems; i++) {
					ar[i] = buffer.pull();
				}	
			}
			return ar;
		}
	}

	public Number[] toNumberArray(boolean removeElements) {
		
		Number[] ar = null;
		if (removeElements) {
			// An empty buffer yields an empty array because the count is zero.
			int numOfBufferElems = getNumOfElements();
			// single value
			ar = new Number[numOfBufferElems];
			for (int i=0; i<numOfBufferElems; i++) {
				ar[i] = (Number) pull();
			}
			return ar;
		} else {
			throw new RuntimeException("method for removeElements = false not implemented");
		}
	}
	
	public byte[] toByteArray(boolean removeElements) {
		
		byte[] ar = null;
		if (removeElements) {
			// Null means the buffer was empty; all elements are assumed as long as the first, e.g.
			// 4 packets of 512 bytes give 2048 bytes.
			byte[] bs = (byte[]) peek();
			if (bs == null) {
				return null;
			}
			int numberOfBytes = bs.length;
			int numOfBufferElems = getNumOfElements();
			
			// concatenate all byte arrays of the buffer
			ar = new byte[numOfBufferElems * numberOfBytes];
			for (int i=0; i<numOfBufferElems; i++) {
				bs = (byte[]) pull();
				if (bs != null) {
					// Shorter later packets would overrun their source array; longer ones are
					// truncated.
					for (int b=0; b<numberOfBytes; b++) {
						ar[i * numberOfBytes + b] = bs[b];
					}
				}
			}
			return ar;
		} else {
			throw new RuntimeException("method for removeElements = false not implemented");
		}
	}
	
	public synchronized void flush() {
		super.clear();
		// The count must be reset together with clear, or getNumOfElements would drift from the
		// real size.
		numOfElements = 0;
	}
	
	@Override
	public String toString() {
		
		String str = "";
		
		str += "---- BUFFER ---- ";
		str += "\n" + "Name: " + name;
		str += "\n" + "Elements: " + numOfElements + "/" + maxBufferSize;
		str += "\n" + Arrays.toString(super.toArray());
		str += "\n" + "---- BUFFER ----";
		str += "\n";
		
		return str;
	}

	public Class<?> getType() {
		// Returns the Buffer class, not the element type.
		return this.getClass();
	}

	public int getMaxBufferSize() {
		return maxBufferSize;
	}

	public void setMaxBufferSize(int maxBufferSize) {
		// Changes only the reported limit; the underlying queue keeps its original capacity.
		this.maxBufferSize = maxBufferSize;
	}

	public int getNumOfElements() {
		return numOfElements;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
