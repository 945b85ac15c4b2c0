/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafish.clients.opc.exception.CoInitializeException;
import javafish.clients.opc.variant.Variant;

/**
 * Holds the item values of the OPC DA server this stand-in plays: an item keeps the value last
 * written to it (none before); an item named Random.* gives a new random value on every read.
 */
public class JOpc {

	private static final Map<String, Variant> SERVER_ITEMS = new ConcurrentHashMap<String, Variant>();

	/**
	 * Does nothing here, while JEasyOpc initializes COM for the calling thread.
	 */
	public static void coInitialize() throws CoInitializeException {
	}

	public static void coUninitialize() {
	}

	static Variant readServerItem(String itemName) {
		if (itemName.startsWith("Random.")) {
			return new Variant(Math.random() * 100);
		}
		return SERVER_ITEMS.get(itemName);
	}

	static void writeServerItem(String itemName, Variant value) {
		SERVER_ITEMS.put(itemName, value);
	}
}
