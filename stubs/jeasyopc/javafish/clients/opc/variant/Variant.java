/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc.variant;

/**
 * A value of an OPC item: boolean, String, int or double.
 */
public class Variant {

	private final Object value;

	public Variant(boolean value) {
		this.value = value;
	}

	public Variant(String value) {
		this.value = value;
	}

	public Variant(int value) {
		this.value = value;
	}

	public Variant(double value) {
		this.value = value;
	}

	/**
	 * Numbers as double, booleans as 1 or 0, numeric text parsed.
	 */
	public double getDouble() {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		return Double.parseDouble((String) value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
