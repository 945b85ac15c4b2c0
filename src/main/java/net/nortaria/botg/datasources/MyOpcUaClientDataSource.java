/*
 * Reads OPC UA variables from one endpoint through a client that connect creates. addSubscription
 * parses a definition into namespace, identifier and channel name, then registers the variable and
 * adds an optional timestamp channel followed by a value channel. startSubscription builds one
 * observer per subscribed variable and gives each the index of its first channel. The observers
 * run either on separate threads or together as one list. On each update an observer writes the
 * timestamp, if enabled, and then the value read from the client.
 */
package net.nortaria.botg.datasources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.OpcUaVariable;
import net.nortaria.botg.string.StringUtilities;

public class MyOpcUaClientDataSource extends MyDataSource 
{
	private String endPointName = "";
	private MyOpcUaClient client = null;
		
	/**
	 * Uses a default sampling period of 50 with millisecond accuracy and no source timestamp.
	 */
	public MyOpcUaClientDataSource(String name)
	{
		super(50, Accuracy.MILLI_SECONDS, name, false);
	}
	
	public MyOpcUaClientDataSource(int samplingPeriod, Accuracy accuracy, String name, 
			boolean hasSourceTimeStamp, String endPointName) 
	{
		super(samplingPeriod, accuracy, name, hasSourceTimeStamp);
		this.endPointName = endPointName;
		
	}
	
	/**
	 * Keys read are samplingPeriod, accuracy, hasSourceTimestamp and endPointName.
	 */
	public MyOpcUaClientDataSource(MyGatewayConfig config) 
	{
		this(Integer.parseInt(config.getConfigOptionMap().get("samplingPeriod")),
			 Accuracy.convertFromString(config.getConfigOptionMap().get("accuracy")),
			 config.getConfigFor(),
			 Boolean.parseBoolean(config.getConfigOptionMap().get("hasSourceTimestamp")),
			 config.getConfigOptionMap().get("endPointName")
			);	
	}

	@Override
	public boolean connect() 
	{
		// Each call replaces the client, so connect has to run before any variable is added;
		// variables registered earlier stay on the old client.
		client = new MyOpcUaClient(endPointName);
		return client.connect();
	}

	@Override
	public boolean isConnected() 
	{
		return client.isConnected();
	}

	@Override
	public boolean disconnect() 
	{
		logger.log(getClass().getName() + " '" + name + "' is being disconnected" );
		return client.disconnect();
	}

	/**
	 * Adds the timestamp channel, if enabled, before the value channel. This must match the index
	 * stepping in startSubscription and the writes in the observer.
	 */
	public void addOpcUaVariable(String channelName, int nameSpace, String identifier)
	{
		client.addOpcUaVariable(channelName, nameSpace, identifier);
		
		if (hasSourceTimestamp)
		{
			dataChannels.add(new DataChannel("Source Timestamp " + accuracy));
		}
		
		dataChannels.add(new DataChannel(channelName));
	}
	
	/**
	 * This overload takes a numeric identifier and builds the same channel layout as the string
	 * overload.
	 */
	public void addOpcUaVariable(String channelName, int nameSpace, int identifier)
	{
		client.addOpcUaVariable(channelName, nameSpace, identifier);
		
		if (hasSourceTimestamp)
		{
			dataChannels.add(new DataChannel("Source Timestamp " + accuracy));
		}
		
		dataChannels.add(new DataChannel(channelName));
	}
	
	@Override
	public void addSubscription(String definition) throws MyDataSourceException
	{
		Map<String, String> definitionMap = MyGatewayConfig.createDefinitionMap(definition);
		
		// to check whether definition could be resolved
		try
		{
			//nameSpace=2;identifier=123;channelName=MySwX01
			String nameSpace = definitionMap.get("nameSpace");
			String identifier = definitionMap.get("identifier");
			String channelName = definitionMap.get("channelName");
			// The identifier picks the overload. "nameSpace=2;identifier=123;channelName=MySwX01"
			// calls addOpcUaVariable("MySwX01", 2, 123), while a non-numeric identifier stays a
			// string. A missing nameSpace makes Integer.parseInt throw NumberFormatException,
			// which is not caught here.
			if (StringUtilities.isNumeric(identifier))
			{
				addOpcUaVariable(channelName, Integer.parseInt(nameSpace), 
				Integer.parseInt(identifier));
			}
			else
			{
				addOpcUaVariable(channelName, Integer.parseInt(nameSpace), identifier);
			}
		}
		catch (NullPointerException npe)
		{
			throw new MyDataSourceException("Subscription Definition '" + definition + 
					"' could not be associated with addSubscription for " + getClass().getName()); 
		}
	}
	
	@Override
	public void startSubscription()
	{
		startSubscription(false);
	}
	
	@Override
	public void startSubscription(boolean multiThreading) 
	{
		// i is each observer's first channel index. It steps by 2 with timestamps, giving 0, 2, 4
		// for three variables, and by 1 without them. This assumes the client lists variables in
		// the order their channels were added.
		int i=0;
		if (multiThreading)
		{
			// Every observer gets its own thread.
			for (OpcUaVariable opcUaVar : client.getSubscribedVariables()) 
			{
				startObserverThread(new OpcUaObserver(this, opcUaVar, i));
				
				if (hasSourceTimestamp)
				{
					i+=2;
				}
				else
				{
					i++;
				}
			}
		}
		else
		{
			// All observers are collected and handed to startObserverThread as one list.
			List<MyObserver> observerList = new ArrayList<MyObserver>();
			for (OpcUaVariable opcVar : client.getSubscribedVariables()) 
			{
				observerList.add(new OpcUaObserver(this, opcVar, i));
				
				if (hasSourceTimestamp)
				{
					i+=2;
				}
				else
				{
					i++;
				}
			}
			startObserverThread(observerList);
		}
	}

	public String getEndPointName() 
	{
		// Reads from the client once connect has run; the setter also updates the client.
		return (client != null) ? client.getEndPointName() : endPointName;
	}

	/**
	 * Keeps the field and any existing client on the same endpoint name.
	 */
	public void setEndPointName(String endPointName) 
	{
		this.endPointName = endPointName;
		if (this.client != null) this.client.setEndPointName(endPointName);
	}
	
	private class OpcUaObserver extends MyObserver
	{
		private MyOpcUaClientDataSource opcSource = null;
		private OpcUaVariable opcVar = null;
		private int location = -1;
		
		public OpcUaObserver(MyOpcUaClientDataSource opcSource, OpcUaVariable opcVar, int location)
		{
			this.opcSource = opcSource;
			this.opcVar =  opcVar;
			this.location = location;
		}
		
		public void update()
		{
			long currentTime = 0;
			int index = location;
			
			if (opcSource.hasSourceTimestamp)
			{
				// The clock choice follows accuracy. NANO_SECONDS and INSTANT read
				// System.nanoTime, and UNDEFINED logs and writes 0.
				switch (opcSource.accuracy) 
				{
					case NANO_SECONDS:
						currentTime = System.nanoTime();
						break;
					case MILLI_SECONDS:
						currentTime = System.currentTimeMillis();
						break;
					case INSTANT:
						currentTime = System.nanoTime();
						break;
					case UNDEFINED: 
						opcSource.logger.log(Log.Level.ERROR, "undefined accuracy definition cannot be resolved.");
						break;
					default:
						currentTime = System.currentTimeMillis();
						break;
				}
				
				// The timestamp goes to channel location, and the value then goes to location + 1.
				opcSource.dataChannels.get(index).setValue(currentTime); 
				index++;
			}
						
			Object o = opcSource.client.readValue(opcVar);
			// A Boolean is stored as Boolean.compare with false, so true becomes 1 and false
			// becomes 0. Any other result is cast to Number, so a non-numeric value throws
			// ClassCastException.
			if (o instanceof Boolean)
			{
				opcSource.dataChannels.get(index).setValue(Boolean.compare((Boolean) o, false)); 
			}
			else
			{
				opcSource.dataChannels.get(index).setValue((Number) o); 
			}
		}
	}
}
