/*
 * Connects an OPC DA client configured from this sink's settings. connect converts samplingPeriod
 * to the client's period according to accuracy, creates the client and connects it. disconnect and
 * isConnected delegate to that client, so connect must run first; before it, client is null. The
 * publishing methods have empty bodies.
 */
package net.nortaria.botg.datasinks;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.opcda.MyOpcDaClient;

/**
 * OPC Client encapsulated in an {@link MyDataSink} interface.
 * 
 *
 */
public class MyOpcDaClientDataSink extends MyDataSink {
	private MyOpcDaClient client = null;
	private String hostAddress = "";
	private String serverId = "";
	/**
	 * No constructor sets this field, and connect passes name, not clientId, to the client.
	 */
	private String clientId = "";
	
	/**
	 * Uses defaults of 100 with MILLI_SECONDS, an empty host address and an empty server id.
	 */
	public MyOpcDaClientDataSink(String name) {
		super("", 100, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}
	
	public MyOpcDaClientDataSink(MyDataSource dataSource, int samplingPeriod,
			Accuracy accuracy, String name, boolean hasSourceTimestamp,
			boolean hasSampleTimestamp, boolean hasSinkTimestamp,
			boolean acquireDataChannelsAfterPublishing, String hostAddress,
			String serverId) {
		super(dataSource, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.hostAddress = hostAddress;
		this.serverId = serverId;
	}

	@Override
	public boolean connect() {
		// Any accuracy not listed leaves client unchanged.
		switch (accuracy) {
		case NANO_SECONDS:
			// Integer division from nanoseconds: 250000000 becomes 250, and anything below 1000000
			// becomes 0.
			this.client = new MyOpcDaClient(hostAddress, serverId, name, samplingPeriod/1000000);
			break;
		case MILLI_SECONDS:
			this.client = new MyOpcDaClient(hostAddress, serverId, name, samplingPeriod);
			break;
		case INSTANT:
			// INSTANT ignores samplingPeriod and passes 1.
			this.client = new MyOpcDaClient(hostAddress, serverId, name, 1);
			break;			
		default:
			break;
		}
		return client.connect();
	}
	
	
	@Override
	public boolean disconnect() {
		logger.log(this.getClass().getName()+"'"+name+"'"+"is being disconnected");
		// Requires a client created by an earlier connect call.
		client.disconnect();
		return true;
	}

	/**
	 * Empty body: starting publishing has no effect here.
	 */
	@Override
	public void startPublishing()
			throws MyDataSinkException {
	}

	@Override
	public void startPublishing(boolean multiThreading)
			throws MyDataSinkException {
	}

	/**
	 * Empty body: unlike the HTTP sinks, no exception is thrown.
	 */
	@Override
	public void addPublishing(String definition) throws MyDataSinkException {
	}

	@Override
	public boolean isConnected() {
		// Requires connect to have created the client.
		return client.isConnected();
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;		
	}

	// =====
	// Inner class of OPC DA sink
	// =====
	
	private class OpcDaObserver extends MyObserver {
		/**
		 * The observed {@link MyOpcDaClientDataSink}.
		 */
		private MyOpcDaClientDataSink opcSource = null;

		/**
		 * Constructor of {@link OpcDaObserver}.
		 * 
		 * @param opcSource
		 */
		public OpcDaObserver(MyOpcDaClientDataSink opcSource) {
			// The update method below has an empty body, so this reference is only stored.
			this.opcSource = opcSource;
		}
		
		/**
		 * Implementation of abstract update() method of
		 * {@link MyObserver}; does nothing.
		 */
		@Override
		public void update() {	
		}		
	}
		
}
