package net.nortaria.botg.datatype;

/**
 * A named channel holding the current value of a data source. The value is 0 until it is first
 * set; it is written by observer threads and read by others.
 */
public class DataChannel {

	private String name = "";
	/**
	 * Volatile, so a value replaced by an observer thread is seen by reading threads without
	 * locking. Writers replace the Number; they never change it in place.
	 */
	private volatile Number value = 0;

	public DataChannel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Number getValue() {
		return value;
	}

	public void setValue(Number value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + " --> " + value;
	}
}
