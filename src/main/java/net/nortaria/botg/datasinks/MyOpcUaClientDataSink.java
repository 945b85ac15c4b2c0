/*
 * Publishes a data source's channel values to OPC UA server variables through a MyOpcUaClient.
 * Each addOpcUaVariable overload registers a variable at the client and stores a (DataChannel,
 * OpcUaVariable) pair in linkList. startPublishing turns every pair into an OpcUaObserver, whose
 * update writes the channel's current value with the write method chosen by the variable's data
 * type. If acquireDataChannelsAfterPublishing is set, linkList is first rebuilt from the client's
 * subscribed variables. Only the constructor taking a data source name builds the client at once;
 * with the other two, connect must run before any variable is added.
 */
package net.nortaria.botg.datasinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.OpcUaVariable;
import net.nortaria.botg.string.StringUtilities;

public class MyOpcUaClientDataSink extends MyDataSink {
	
	private MyOpcUaClient client = null;
	private String endPointName = "";
	/**
	 * Each element is a two-slot array with the DataChannel at index 0 and the OpcUaVariable at
	 * index 1. startPublishing and refreshOpcUaVariableLinkList depend on that order when they
	 * cast.
	 */
	private List<Object[]> linkList = new ArrayList<Object[]>();   // contains DataChannel --> OpcUaVariable
	
	/**
	 * No data source name, a sampling period of 100 in milliseconds and every flag false. client
	 * stays null until connect.
	 */
	public MyOpcUaClientDataSink(String name){
		super("", 100, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}
	
	public MyOpcUaClientDataSink( String dataSourceName, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String endPointName ){
		super( dataSourceName, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing );
		this.endPointName = endPointName;
		this.client = new MyOpcUaClient( endPointName );
	}
	
	/**
	 * Unlike the constructor above, this one leaves client null, so addOpcUaVariable needs connect
	 * to have run first.
	 */
	public MyOpcUaClientDataSink( MyDataSource dataSource, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String endPointName ){
		super( dataSource,  samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing );
		this.endPointName = endPointName;
	}
	
	@Override
	public boolean connect() {
		// The client made by the constructor keeps the variables registered on it.
		if ( this.client == null ) this.client = new MyOpcUaClient( endPointName );
		return this.client.connect();
	}


	@Override
	public boolean isConnected() {
		// Needs client to exist, so with the dataSource or name-only constructors connect must
		// come first.
		return client.isConnected();
	}


	@Override
	public boolean disconnect() {
		logger.log( this.getClass().getName() + "'" + this.name + "'" + "is being disconnected");
		return client.disconnect();
	}
	
	/**
	 * <p>
	 * adds a String to the SinkList for publishing values:
	 * e.g.: type=OPC_UA;name=MyConnectedICWriter1;endPointName=xxxOpcUaServerxxx;variable1.channelName=ChannelOut1;variable1.nameSpace=2;variable1.identifier=MyIcWriterValues1;variable1.dataType=DOUBLE
	 * </p>
	 * @param definition
	 */
	@Override
	public void addPublishing( String definition ) throws MyDataSinkException {
		
		// A key that is absent from the definition yields null from the map.
		Map<String, String> definitionMap = MyGatewayConfig.createDefinitionMap( definition );
		
		// Only a NullPointerException is turned into MyDataSinkException. A NumberFormatException
		// from a non-numeric nameSpace passes through unchanged.
		try{
			
			String nameSpace = definitionMap.get("nameSpace");
			String identifier = definitionMap.get("identifier");
			String channelName = definitionMap.get("channelName");
			String dataType = definitionMap.get("dataType");
			// The choice of overload picks the node identifier form. For example, identifier=1001
			// goes to the int overload, while identifier=MyIcWriterValues1 goes to the String
			// overload.
			if (StringUtilities.isNumeric( identifier) )
				this.addOpcUaVariable( channelName, Integer.parseInt(nameSpace), Integer.parseInt(identifier), dataType);
			else
				this.addOpcUaVariable( channelName, Integer.parseInt(nameSpace), identifier, dataType);

		}catch ( NullPointerException npe) {
			
			throw new MyDataSinkException("Publishing Definition '"+ definition +"' could not be associated with addPublishing for " + this.getClass().getName() );
			
			}
		
	}
	
	/** @see MyOpcUaClient 
	 * registers variables at the client and links them to the data channels of the data source
	 */
	
	public void addOpcUaVariable( OpcUaVariable uaVar ) {
		// Registers with the string identifier form and no data type. The link keeps the passed
		// object itself, so its getDataType decides the write method later.
		client.addOpcUaVariable( uaVar.getChannelName(), uaVar.getNameSpace(), uaVar.getIdentifierStr() );
		addLink(dataSource.getDataChannelByName(uaVar.getChannelName()), uaVar );
	}
	
	public void addOpcUaVariable( OpcUaVariable uaVar, String dataChannelName ) {
		// The client registers the variable under dataChannelName, and the link uses that channel,
		// not the variable's own channel name.
		client.addOpcUaVariable( dataChannelName, uaVar.getNameSpace(), uaVar.getIdentifierStr() );
		addLink(dataSource.getDataChannelByName(dataChannelName), uaVar );
	}

	public void addOpcUaVariable( String channelName, int nameSpace, int identifier ) {
		client.addOpcUaVariable( channelName, nameSpace, identifier );
		// The link gets a new OpcUaVariable built from the same arguments, separate from what the
		// client registered.
		addLink(dataSource.getDataChannelByName(channelName), new OpcUaVariable( channelName, nameSpace, identifier ) );
	}
	
	public void addOpcUaVariable( String channelName, int nameSpace, int identifier, String dataType ) {
		client.addOpcUaVariable( channelName, nameSpace, identifier, dataType );
		addLink( dataSource.getDataChannelByName(channelName), new OpcUaVariable( channelName, nameSpace, identifier, dataType ) );
	}

	public void addOpcUaVariable( String channelName, int nameSpace, String identifier ) {
		client.addOpcUaVariable( channelName, nameSpace, identifier );
		addLink(dataSource.getDataChannelByName(channelName), new OpcUaVariable( channelName, nameSpace, identifier ) );
	}
	
	public void addOpcUaVariable( String channelName, int nameSpace, String identifier, String dataType ) {
		client.addOpcUaVariable( channelName, nameSpace, identifier, dataType );
		addLink( dataSource.getDataChannelByName(channelName), new OpcUaVariable( channelName, nameSpace, identifier, dataType ) );
	}


	/**
	 * No duplicate check is made, so adding the same channel twice creates two observers that
	 * write the same value.
	 */
	public void addLink( DataChannel dataChannel, OpcUaVariable uaVar ) {
		Object[] link = { dataChannel, uaVar };
		linkList.add( link );
	}


	@Override
	public void startPublishing( boolean multiThreading ) throws MyDataSinkInterface.MyDataSinkException {
		
		// When set, this discards links made by addOpcUaVariable and uses the client's subscribed
		// variables instead.
		if ( acquireDataChannelsAfterPublishing )
			refreshOpcUaVariableLinkList();

		// With multiThreading, each link gets its own publishing thread. Otherwise all observers
		// go into a single list handed to one startPublishingThread call.
		if (multiThreading) {
			for (Object[] o : linkList) {
				startPublishingThread( new OpcUaObserver(this, (DataChannel) o[0], (OpcUaVariable) o[1]));
			}
		} else {
			List<MyObserver> observerList = new ArrayList<MyObserver>();
			for (Object[] o : linkList) {
				observerList.add(new OpcUaObserver(this, (DataChannel) o[0], (OpcUaVariable) o[1]));
			}
			startPublishingThread( observerList );
		}


	}

	@Override
	public void startPublishing( ) throws MyDataSinkInterface.MyDataSinkException{
		startPublishing(false);
	}

	private void refreshOpcUaVariableLinkList() {
		
		List<Object[]> newLinkList = new ArrayList<Object[]>();
		
		// Each subscribed variable is paired with the data source channel that has the same
		// channel name.
		for ( OpcUaVariable uaVar : client.getSubscribedVariables() ) {
			Object[] newLink = { dataSource.getDataChannelByName( uaVar.getChannelName() ), uaVar };
			newLinkList.add(newLink);
		}
		
		// The list is filled completely before it replaces linkList.
		linkList = newLinkList;
		
	}

	private class OpcUaObserver extends MyObserver{

		MyOpcUaClientDataSink opcUaDataSink = null;
		DataChannel dataChannel = null;
		OpcUaVariable opcUaVariable = null;


		/**
		 * Holds the sink only to reach its client when writing.
		 */
		OpcUaObserver(MyOpcUaClientDataSink opcUaDataSink, DataChannel dataChannel, OpcUaVariable opcUaVariable ) {
			this.opcUaDataSink = opcUaDataSink;
			this.dataChannel = dataChannel;
			this.opcUaVariable = opcUaVariable;
		}

		@Override
		public void update() {
			
			Number value = dataChannel.getValue();
			
			// contentEquals is case-sensitive, so "double" falls to the RuntimeException. BOOLEAN
			// truncates first: 0.5 gives intValue 0 and so writes false, while 2 writes true. LONG
			// is wrapped by toDataValue and sent through writeValue.
			if ( opcUaVariable.getDataType().contentEquals("DOUBLE") )
				opcUaDataSink.client.writeDouble( opcUaVariable, value.doubleValue() );
			else if ( opcUaVariable.getDataType().contentEquals("INT") )
				opcUaDataSink.client.writeInt( opcUaVariable, value.intValue() );
			else if  ( opcUaVariable.getDataType().contentEquals("LONG") ) 
				opcUaDataSink.client.writeValue( opcUaVariable, MyOpcUaClient.toDataValue( value.longValue() ) );
			else if ( opcUaVariable.getDataType().contentEquals("BOOLEAN") ) 
				opcUaDataSink.client.writeBoolean( opcUaVariable, value.intValue() != 0 );
			else if  ( opcUaVariable.getDataType().contentEquals("FLOAT") ) 
				opcUaDataSink.client.writeFloat( opcUaVariable, value.floatValue() );
			else if  ( opcUaVariable.getDataType().contentEquals("STRING") ) 
				opcUaDataSink.client.writeString( opcUaVariable, value.toString() );
			else
				throw new RuntimeException(
						"Unknown data type [" + opcUaVariable.getDataType() + "] " + "of " + opcUaVariable.getClass().getSimpleName() +
						" [" + opcUaVariable.toString() + "]"
						);

		}

	}


}
