/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc.component;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafish.clients.opc.asynch.OpcAsynchGroupListener;

/**
 * Items read together every updateRate ms while the client runs.
 */
public class OpcGroup {

	private final String groupName;
	private final int updateRate;
	private final ArrayList<OpcItem> items = new ArrayList<OpcItem>();
	private final List<OpcAsynchGroupListener> listeners = new CopyOnWriteArrayList<OpcAsynchGroupListener>();

	/**
	 * active and percentDeadBand are ignored here, while JEasyOpc's OpcGroup keeps both.
	 */
	public OpcGroup(String groupName, boolean active, int updateRate, float percentDeadBand) {
		this.groupName = groupName;
		this.updateRate = updateRate;
	}

	public void addItem(OpcItem item) {
		items.add(item);
	}

	public ArrayList<OpcItem> getItems() {
		return items;
	}

	public void addAsynchListener(OpcAsynchGroupListener listener) {
		listeners.add(listener);
	}

	public List<OpcAsynchGroupListener> getAsynchListeners() {
		return listeners;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getUpdateRate() {
		return updateRate;
	}
}
