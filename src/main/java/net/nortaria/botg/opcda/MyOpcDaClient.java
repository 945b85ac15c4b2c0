/*
 * Wraps a JEasyOpc client for one OPC DA server. The constructor loads the native library,
 * initialises COM and builds the client. Callers then register variables with addNewVariable,
 * build a subscription group from them with addGroup, and call start so that group updates reach
 * SubscribedGroupListener. The listener copies each item's value and a local timestamp into
 * subscribedVariables by position, so the group's item order must match the list order. Each
 * writeToItem overload builds, registers, writes and unregisters a throwaway group for one
 * synchronous write, and returns false when one of the caught library exceptions is thrown.
 */
package net.nortaria.botg.opcda;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafish.clients.opc.JEasyOpc;
import javafish.clients.opc.JOpc;
import javafish.clients.opc.asynch.AsynchEvent;
import javafish.clients.opc.asynch.OpcAsynchGroupListener;
import javafish.clients.opc.component.OpcGroup;
import javafish.clients.opc.component.OpcItem;
import javafish.clients.opc.exception.CoInitializeException;
import javafish.clients.opc.exception.ComponentNotFoundException;
import javafish.clients.opc.exception.ConnectivityException;
import javafish.clients.opc.exception.SynchWriteException;
import javafish.clients.opc.exception.UnableAddGroupException;
import javafish.clients.opc.exception.UnableAddItemException;
import javafish.clients.opc.exception.UnableRemoveGroupException;
import javafish.clients.opc.exception.UnableRemoveItemException;
import javafish.clients.opc.variant.Variant;

import net.nortaria.botg.logger.Log;
import net.nortaria.botg.os.OSHandler;

@SuppressWarnings("unused")
public class MyOpcDaClient {

	/**
	 * The folder is resolved against the working directory, so the program must be started from
	 * the directory that holds lib.
	 */
	private static final String JEASYOPC_DLL_FOLDER = System.getProperty("user.dir") + File.separator + "lib"
			+ File.separator + "jeasyopc-2.3.4";
	private static final String JEASYOPC_DLL_FILE = JEASYOPC_DLL_FOLDER + File.separator + "JCustomOpc.dll";
	
	private JEasyOpc client = null;
	private String hostName = "";
	private String serverId = "";
	private String clientName = "";
	
	/**
	 * Order matters here: addGroup adds items in this list's order, and the listener maps item i
	 * back to element i.
	 */
	private List<OpcDaVariable> subscribedVariables = new ArrayList<OpcDaVariable>();
	
	private boolean printSubscription = false;
	/**
	 * Read only by addGroup as the subscription group's update rate, so a change affects only
	 * groups built afterwards.
	 */
	private int updateRate = 30;
	
	private Log logger = new Log();
	
	/**
	 * The native library is loaded and COM is initialised before the JEasyOpc client is created,
	 * and that order is required for the native calls.
	 */
	public MyOpcDaClient(String hostName, String serverId, String clientName, int updateRate) {
		
		this.hostName = hostName;
		this.serverId = serverId;
		this.clientName = clientName;
		this.updateRate = updateRate;
		
		// this is how to add it now for runtime
		OSHandler.addPATHVariable(JEASYOPC_DLL_FOLDER);
		
		// System.load needs an absolute path and throws UnsatisfiedLinkError if the file is
		// absent, which aborts construction.
		System.load(JEASYOPC_DLL_FILE);
		
		try {
			JOpc.coInitialize();
		} 
		catch (CoInitializeException e) {
			e.printStackTrace();
			logger.log(Log.Level.ERROR, "Try adding JCustomOpc.dll to WINDOWS PATH Variable in order to run dll functions inside JEasyOpc!");
		}

		// Reached even when coInitialize failed, because that failure is only logged.
		client = new JEasyOpc(this.hostName, this.serverId, this.clientName);
	}

	/**
	 * Returns true only when client.connect throws no ConnectivityException, and a failure is
	 * logged with the host and server id.
	 */
	public boolean connect() {
		try {
			client.connect();
			logger.log(this.getClass().getName() + " '" + clientName + "' connected successfully to " + hostName + " [" + serverId + "]");
			return true;
		} 
		catch (ConnectivityException e) {
			logger.log(Log.Level.ERROR, this.getClass().getName() + " '" + clientName + "' could not connect to " + hostName + " [" + serverId + "]");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Terminates the client first and then uninitialises COM, which reverses the order of the
	 * constructor.
	 */
	public void disconnect() {
		client.terminate();
		JOpc.coUninitialize();
	}
	
	public void start() {
		client.start();
	}
	
	/**
	 * Only unregisters the groups; a failure is printed and otherwise ignored.
	 */
	public void stop() {
		try {
			client.unregisterGroups();
		} catch (UnableRemoveGroupException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Items are copied from subscribedVariables at call time, so variables added later are not in
	 * this group. Every item is active with an empty access path, and the dead band is 0.0f.
	 */
	public void addGroup(String groupName) {
		
		OpcGroup group = new OpcGroup(groupName, true, updateRate, 0.0f);
		
		for (OpcDaVariable opcDaVar:subscribedVariables) {
			OpcItem item = new OpcItem(opcDaVar.getItemName(), true, "");
			group.addItem(item);
		}
		
		// The listener is given this client so it can write updates into subscribedVariables.
		group.addAsynchListener(new SubscribedGroupListener(this));

		client.addGroup(group);	
	}
	
	public boolean isConnected() {
		return client.isRunning();
	}
	
	/**
	 * A variable must be added before addGroup is called, or it will not be part of the
	 * subscription.
	 */
	public void addNewVariable(String itemName, String channelName) {
		OpcDaVariable opcDaVar = new OpcDaVariable(itemName, channelName, "");
		subscribedVariables.add(opcDaVar);
	}
	
	// write function can call a group (not registered by subscribing loops) for updating a certain value
	public boolean writeToItem(String itemName, boolean value) {
		// A random UUID name keeps each one-shot write group distinct from the subscription group
		// and from concurrent writes.
		OpcGroup opcGroup = new OpcGroup(UUID.randomUUID().toString(), true, 500, 0.0f);
		OpcItem item = new OpcItem(itemName, true, "");
		opcGroup.addItem(item);
		// The group is added to the client before it is registered, and the registration calls
		// below depend on that.
		client.addGroup(opcGroup);
		try {
			client.registerGroup(opcGroup);
			client.registerItem(opcGroup, item);
			item.setValue(new Variant(value));
			client.synchWriteItem(opcGroup, item);
			// On any exception the remaining unregister steps are skipped, the error is logged
			// and false is returned.
			client.unregisterItem(opcGroup, item);
			client.unregisterGroup(opcGroup);
			return true;
		} 
		catch (ComponentNotFoundException e) {
			logger.log(e);
		} 
		catch (UnableAddGroupException e) {
			logger.log(e);
		} 
		catch (UnableAddItemException e) {
			logger.log(e);
		} 
		catch (SynchWriteException e) {
			logger.log(e);
		} 
		catch (UnableRemoveGroupException e) {
			logger.log(e);
		} 
		catch (UnableRemoveItemException e) {
			logger.log(e);
		}
		return false;
	}
	/**
	 * This follows the same sequence as the boolean overload; only the Variant built from the
	 * value differs.
	 */
	public boolean writeToItem(String itemName, String value) {
		OpcGroup opcGroup = new OpcGroup(UUID.randomUUID().toString(), true, 500, 0.0f);
		OpcItem item = new OpcItem(itemName, true, "");
		opcGroup.addItem(item);
		client.addGroup(opcGroup);
		try {
			client.registerGroup(opcGroup);
			client.registerItem(opcGroup, item);
			item.setValue(new Variant(value));
			client.synchWriteItem(opcGroup, item);
			client.unregisterItem(opcGroup, item);
			client.unregisterGroup(opcGroup);
			return true;
		} 
		catch (ComponentNotFoundException e) {
			logger.log(e);
		} 
		catch (UnableAddGroupException e) {
			logger.log(e);
		} 
		catch (UnableAddItemException e) {
			logger.log(e);
		} 
		catch (SynchWriteException e) {
			logger.log(e);
		} 
		catch (UnableRemoveGroupException e) {
			logger.log(e);
		} 
		catch (UnableRemoveItemException e) {
			logger.log(e);
		}
		return false;
	}
	/**
	 * This is the same write sequence with an int Variant.
	 */
	public boolean writeToItem(String itemName, int value) {
		OpcGroup opcGroup = new OpcGroup(UUID.randomUUID().toString(), true, 500, 0.0f);
		OpcItem item = new OpcItem(itemName, true, "");
		opcGroup.addItem(item);
		client.addGroup(opcGroup);
		try {
			client.registerGroup(opcGroup);
			client.registerItem(opcGroup, item);
			item.setValue(new Variant(value));
			client.synchWriteItem(opcGroup, item);
			client.unregisterItem(opcGroup, item);
			client.unregisterGroup(opcGroup);
			return true;
		} 
		catch (ComponentNotFoundException e) {
			logger.log(e);
		} 
		catch (UnableAddGroupException e) {
			logger.log(e);
		} 
		catch (UnableAddItemException e) {
			logger.log(e);
		} 
		catch (SynchWriteException e) {
			logger.log(e);
		} 
		catch (UnableRemoveGroupException e) {
			logger.log(e);
		} 
		catch (UnableRemoveItemException e) {
			logger.log(e);
		}
		return false;
	}
	/**
	 * This is the same write sequence with a double Variant.
	 */
	public boolean writeToItem(String itemName, double value) {
		OpcGroup opcGroup = new OpcGroup(UUID.randomUUID().toString(), true, 500, 0.0f);
		OpcItem item = new OpcItem(itemName, true, "");
		opcGroup.addItem(item);
		client.addGroup(opcGroup);
		try {
			client.registerGroup(opcGroup);
			client.registerItem(opcGroup, item);
			item.setValue(new Variant(value));
			client.synchWriteItem(opcGroup, item);
			client.unregisterItem(opcGroup, item);
			client.unregisterGroup(opcGroup);
			return true;
		} 
		catch (ComponentNotFoundException e) {
			logger.log(e);
		} 
		catch (UnableAddGroupException e) {
			logger.log(e);
		} 
		catch (UnableAddItemException e) {
			logger.log(e);
		} 
		catch (SynchWriteException e) {
			logger.log(e);
		} 
		catch (UnableRemoveGroupException e) {
			logger.log(e);
		} 
		catch (UnableRemoveItemException e) {
			logger.log(e);
		}
		return false;
	}
	
	// Getter and Setter
	
	public int getUpdateRate() {
		return updateRate;
	}

	public void setUpdateRate(int updateRate) {
		this.updateRate = updateRate;
	}

	/**
	 * Returns the live list, not a copy, so callers see the listener's updates as they arrive.
	 */
	public List<OpcDaVariable> getSubscribedVariables() {
		return subscribedVariables;
	}
	/**
	 * The listener reads the list through its owner at each event. Replacing the list after
	 * addGroup redirects updates by index into the new list.
	 */
	public void setSubscribedVariables(List<OpcDaVariable> subscribedVariables) {
		this.subscribedVariables = subscribedVariables;
	}
	public boolean isPrintSubscription() {
		return printSubscription;
	}
	public void setPrintSubscription(boolean printSubscription) {
		this.printSubscription = printSubscription;
	}
	
	/**
	 * Maps one asynchronous group update onto the owner's subscribedVariables by item position.
	 */
	public class SubscribedGroupListener implements OpcAsynchGroupListener {

		private MyOpcDaClient client = null;
		
		public SubscribedGroupListener(MyOpcDaClient owner) {
			this.client = owner;
		}
		
		@Override
		public void getAsynchEvent(AsynchEvent event) {

			OpcGroup opcGroup = event.getOPCGroup();
			ArrayList<OpcItem> itemList = opcGroup.getItems();
			
			// i starts at -1 and is incremented first, so the first item maps to index 0. A group
			// with more items than the list makes get throw IndexOutOfBoundsException.
			int i = -1;
			for (OpcItem item:itemList) {
				i++;
				// The timestamp is the local clock at the moment of handling, not a time supplied
				// by the server.
				client.subscribedVariables.get(i).setTime(System.currentTimeMillis());
				client.subscribedVariables.get(i).setValue(item.getValue());
				// The logged line has the form channel, time and value, for example "ch1:
				// 1700000000000 -> 0.42".
				if (client.printSubscription) {
					client.logger.log(client.subscribedVariables.get(i).getChannelName() + ": " + 
							client.subscribedVariables.get(i).getTime() + " -> " + client.subscribedVariables.get(i).getValue());
				}
			}
	      
		}
		
	}
	

}
