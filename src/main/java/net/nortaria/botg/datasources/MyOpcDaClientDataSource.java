/*
 * Reads items from an OPC DA server through a client built from the host address, server id,
 * source name and an update rate derived from the sampling period and accuracy. Each
 * addSubscription registers one item on the client and adds two data channels, a timestamp
 * followed by a value. startSubscription adds a group, starts the client, pauses, then runs one
 * observer that copies each subscribed variable's time and double value into its channel pair.
 * connect must run before addSubscription and startSubscription, because both use the client it
 * creates.
 */
package net.nortaria.botg.datasources;

import java.util.Map;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.opcda.MyOpcDaClient;
import net.nortaria.botg.opcda.OpcDaVariable;
import net.nortaria.botg.time.TimeUtility;

public class MyOpcDaClientDataSource extends MyDataSource
{
	private MyOpcDaClient client = null;
	private String hostAddress = "";
	private String serverId = "";
	
	
	public MyOpcDaClientDataSource(String name) 
	{
		super(100, Accuracy.MILLI_SECONDS, name, false);
	}

	public MyOpcDaClientDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp,
			String hostAddress, String serverId) 
	{
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);
		this.hostAddress = hostAddress;
		this.serverId = serverId;
	}
	
	/**
	 * Keys read are samplingPeriod, accuracy, hasSourceTimestamp, hostAddress and serverId; a
	 * missing hostAddress or serverId is passed on as null.
	 */
	public MyOpcDaClientDataSource(MyGatewayConfig config) 
	{
		this(Integer.parseInt(config.getConfigOptionMap().get("samplingPeriod")),
			 Accuracy.convertFromString(config.getConfigOptionMap().get("accuracy")),
			 config.getConfigFor(),
			 Boolean.parseBoolean(config.getConfigOptionMap().get("hasSourceTimestamp")),
			 config.getConfigOptionMap().get("hostAddress"),
			 config.getConfigOptionMap().get("serverId")
			);	
	}
	
	@Override
	public boolean connect() 
	{	
		// The client rate is derived from the sampling period: with NANO_SECONDS a period of
		// 50000000 gives 50, and because of integer division any period below 1000000 gives 0.
		// INSTANT passes 1. Any other accuracy leaves client unset, so the client.connect below
		// throws NullPointerException.
		switch (accuracy) 
		{
			case NANO_SECONDS:
				client = new MyOpcDaClient(hostAddress, serverId, name, samplingPeriod / 1000000);
				break;
			case MILLI_SECONDS:
				client = new MyOpcDaClient(hostAddress, serverId, name, samplingPeriod);
				break;
			case INSTANT:
				client = new MyOpcDaClient(hostAddress, serverId, name, 1);
				break;
			default:
				break;
		}
		
		return client.connect();
	}

	@Override
	public boolean disconnect() 
	{
		logger.log(getClass().getName() + "'" + name + "'is being disconnected" );
		// Reports true whatever the client's disconnect does.
		client.disconnect();
		return true;
	}

	@Override
	public boolean isConnected() 
	{
		return client.isConnected();
	}

	@Override
	public void startSubscription(boolean multiThreading) 
	{
		if (multiThreading)
		{
			// The flag is only logged; both overloads take the same single-observer path.
			logger.log(Log.Level.WARNING, "multiThreading has no effect using jeasyopc");
		}
		startSubscription();
	}
	
	@Override
	public void startSubscription() 
	{
		// The group name is fixed, and TimeUtility.sleep(1000) separates starting the client from
		// starting the observer.
		client.addGroup("group1");
		client.start();		
		TimeUtility.sleep(1000);
		
		startObserverThread(new OpcDaObserver(this));
	}
	
	@Override
	public void addSubscription(String definition) throws MyDataSourceException 
	{
		// The definition is expected to carry itemName and channelName. A NullPointerException
		// raised while registering or adding channels is rethrown as MyDataSourceException naming
		// the definition.
		Map<String, String> definitionMap = MyGatewayConfig.createDefinitionMap(definition);
		
		// to check whether definition could be resolved
		try
		{
			String itemName = definitionMap.get("itemName");
			String channelName = definitionMap.get("channelName");
			client.addNewVariable(itemName, channelName);
	
			// The timestamp channel is added whatever hasSourceTimestamp says, and always just
			// before the value channel. The observer depends on this: variable k fills channels 2k
			// and 2k+1, so the second item uses channels 2 and 3.
			addDataChannel("Source Timestamp " + accuracy);
			addDataChannel(channelName);
		}
		catch (NullPointerException npe)
		{
			throw new MyDataSourceException("Subscription Definition '" + definition + 
					"' could not be associated with addSubscription for " + getClass().getName()); 
		}
	}

	@Override
	public void stopSubscription() 
	{
		// Observers are stopped by the superclass before the client itself is stopped.
		super.stopSubscription();
		client.stop();
	}
	
	public String getHostAddress() 
	{
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) 
	{
		this.hostAddress = hostAddress;
	}

	public String getServerId() 
	{
		return serverId;
	}

	public void setServerId(String serverId) 
	{
		this.serverId = serverId;
	}

	private class OpcDaObserver extends MyObserver
	{
		private MyOpcDaClientDataSource opcSource = null;
		
		public OpcDaObserver(MyOpcDaClientDataSource opcSource)
		{
			this.opcSource = opcSource;
		}
		
		public void update()
		{
			/**
			 * The order of adding variables to the OPC client object has to be 
			 * the same as data channels added on the data source, Time value
			 * followed by the value itself
			 */
			
			int i = -1;
			// i starts at -1 and is incremented before each get, so the first variable writes
			// channels 0 and 1.
			for (OpcDaVariable opcDaVar : opcSource.client.getSubscribedVariables()) 
			{
				i++;
				opcSource.dataChannels.get(i).setValue(opcDaVar.getTime());
				
				i++;
				opcSource.dataChannels.get(i).setValue(opcDaVar.getDoubleValue());
			}
		}
	}
}
