/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafish.clients.opc.asynch.AsynchEvent;
import javafish.clients.opc.asynch.OpcAsynchGroupListener;
import javafish.clients.opc.component.OpcGroup;
import javafish.clients.opc.component.OpcItem;
import javafish.clients.opc.exception.ComponentNotFoundException;
import javafish.clients.opc.exception.ConnectivityException;
import javafish.clients.opc.exception.SynchWriteException;
import javafish.clients.opc.exception.UnableAddGroupException;
import javafish.clients.opc.exception.UnableAddItemException;
import javafish.clients.opc.exception.UnableRemoveGroupException;
import javafish.clients.opc.exception.UnableRemoveItemException;

/**
 * OPC DA client: groups added before start are read every update rate by one thread per group,
 * which hands them to the group's listeners.
 */
public class JEasyOpc extends JOpc {

	private final String host;
	private final String serverProgID;
	private final List<OpcGroup> groups = new CopyOnWriteArrayList<OpcGroup>();
	private final List<OpcGroup> registeredGroups = new CopyOnWriteArrayList<OpcGroup>();
	private final List<OpcItem> registeredItems = new CopyOnWriteArrayList<OpcItem>();
	private volatile boolean connected = false;
	private volatile boolean running = false;

	public JEasyOpc(String host, String serverProgID, String clientHandle) {
		this.host = host;
		this.serverProgID = serverProgID;
	}

	/**
	 * This stub only checks that host and server id are non-empty and sets a flag, contacting no
	 * server. JEasyOpc itself connects through COM to the named OPC server on that host.
	 */
	public void connect() throws ConnectivityException {
		if (host == null || host.isEmpty() || serverProgID == null || serverProgID.isEmpty()) {
			throw new ConnectivityException("no host or server id given");
		}
		connected = true;
	}

	public void addGroup(OpcGroup group) {
		groups.add(group);
	}

	public void start() {
		running = true;
		for (OpcGroup group : groups) {
			Thread thread = new Thread(() -> {
				while (running && groups.contains(group)) {
					for (OpcItem item : group.getItems()) {
						item.setValue(readServerItem(item.getItemName()));
					}
					for (OpcAsynchGroupListener listener : group.getAsynchListeners()) {
						listener.getAsynchEvent(new AsynchEvent(group));
					}
					try {
						Thread.sleep(Math.max(1, group.getUpdateRate()));
					} catch (InterruptedException e) {
						return;
					}
				}
			}, "JEasyOpc group " + group.getGroupName());
			thread.setDaemon(true);
			thread.start();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void terminate() {
		running = false;
		connected = false;
	}

	public void registerGroup(OpcGroup group) throws ComponentNotFoundException, UnableAddGroupException {
		if (!groups.contains(group)) {
			throw new ComponentNotFoundException("group " + group.getGroupName() + " was not added");
		}
		registeredGroups.add(group);
	}

	public void registerItem(OpcGroup group, OpcItem item) throws ComponentNotFoundException, UnableAddItemException {
		if (!registeredGroups.contains(group) || !group.getItems().contains(item)) {
			throw new ComponentNotFoundException("item " + item.getItemName() + " is not in a registered group");
		}
		registeredItems.add(item);
	}

	public void synchWriteItem(OpcGroup group, OpcItem item) throws ComponentNotFoundException, SynchWriteException {
		if (!registeredItems.contains(item)) {
			throw new ComponentNotFoundException("item " + item.getItemName() + " is not registered");
		}
		if (!connected || item.getValue() == null) {
			throw new SynchWriteException("item " + item.getItemName() + " could not be written");
		}
		writeServerItem(item.getItemName(), item.getValue());
	}

	public void unregisterItem(OpcGroup group, OpcItem item) throws ComponentNotFoundException, UnableRemoveItemException {
		if (!registeredItems.remove(item)) {
			throw new ComponentNotFoundException("item " + item.getItemName() + " is not registered");
		}
	}

	public void unregisterGroup(OpcGroup group) throws ComponentNotFoundException, UnableRemoveGroupException {
		if (!registeredGroups.remove(group)) {
			throw new ComponentNotFoundException("group " + group.getGroupName() + " is not registered");
		}
		groups.remove(group);
	}

	/**
	 * Removes every group, which ends their update threads.
	 */
	public void unregisterGroups() throws UnableRemoveGroupException {
		groups.clear();
		registeredGroups.clear();
	}
}
