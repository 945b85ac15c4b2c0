/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc.component;

import javafish.clients.opc.variant.Variant;

public class OpcItem {

	private final String itemName;
	private volatile Variant value = null;

	/**
	 * active and accessPath are dropped here, while JEasyOpc keeps them.
	 */
	public OpcItem(String itemName, boolean active, String accessPath) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	public Variant getValue() {
		return value;
	}

	public void setValue(Variant value) {
		this.value = value;
	}
}
