/*
 * Exposes the data source's channels through an embedded MyOpcUaServer. connect creates the server
 * for hostName and builds its namespace from the XML file at xmlFilePath together with the
 * channels. startPublishing starts the server, and stopPublishing stops both the base publishing
 * and the server. isConnected, startPublishing and stopPublishing all use uaServer, so a
 * successful connect must come first. addPublishing always throws.
 */
package net.nortaria.botg.datasinks;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.opcua.MyOpcUaServer;

public class MyOpcUaServerDataSink extends MyDataSink{
	
	private MyOpcUaServer uaServer = null;
	private String hostName = "";
	private String xmlFilePath = "";
	
	public MyOpcUaServerDataSink(String name){
		super("", 100, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}
	
	public MyOpcUaServerDataSink( String dataSourceName, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String hostName, String xmlFilePath ){
		super( dataSourceName, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing );
		this.hostName = hostName;
		this.xmlFilePath = xmlFilePath;
	}
	
	public MyOpcUaServerDataSink( MyDataSource dataSource, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String hostName, String xmlFilePath ){
		super( dataSource,  samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing );
		this.hostName = hostName;
		this.xmlFilePath = xmlFilePath;
	}
	
	@Override
	public boolean connect() {

		try{
			// Each connect builds a fresh server. Any exception during creation or namespace setup
			// is logged and reported as false, not rethrown.
			uaServer = new MyOpcUaServer( hostName );
			uaServer.setNamespace( xmlFilePath, dataSource.getDataChannels() );
			return true;
			}
		catch (Exception e) {
			logger.log(e);
			return false;
			}
		
		}

	@Override
	public boolean isConnected() {
		
		// Counts as connected only between start and shutdown.
		if( uaServer.isHasStarted() && !uaServer.isHasShutdown() )
			return true;
		else
			return false;

	}

	@Override
	public boolean disconnect() {
		logger.log( this.getClass().getName() + "'" + this.name + "'" + "is being disconnected");
		// Only logs and reports true. The server is stopped by stopPublishing, not here.
		return true;
	}

	@Override
	public void startPublishing( boolean multiThreading ) {
		// multiThreading is ignored because the server runs on its own.
		startPublishing();
	}

	@Override
	public void startPublishing( ) {
		
		// Before a restart, the namespace is rebuilt from the channels the source has at that
		// moment. The server is stopped first through stopPublishing.
		if ( acquireDataChannelsAfterPublishing ) {
			stopPublishing();
			uaServer.setNamespace( xmlFilePath, dataSource.getDataChannels() );
			}
		
		uaServer.start( false );
		
	}

	@Override
	public void addPublishing(String definition) throws MyDataSinkException {
		throw new MyDataSinkException("method is not implemented for " + this.getClass().getName() );
	}

	@Override
	public void stopPublishing() {
		super.stopPublishing();
		uaServer.stop();
	}

	public String getXmlFilePath() {
		return xmlFilePath;
	}

}
