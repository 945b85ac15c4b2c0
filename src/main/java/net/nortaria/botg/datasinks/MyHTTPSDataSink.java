package net.nortaria.botg.datasinks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.https.SimpleHttpsServer;
import net.nortaria.botg.logger.Log;

/**
 * HTTPS Server encapsulated in an {@link MyDataSink} interface. Provides a HTTPS request-handler
 * 
 *
 */
public class MyHTTPSDataSink extends MyDataSink {
	private SimpleHttpsServer httpsServer = null;
	/**
	 * The other constructors replace this default; with the name-only one, 4430 is used.
	 */
	private int port = 4430;
	
	/**
	 * Create new MyHTTPSDataSink with name.
	 * 
	 * @param name Use a meaningful alias for this {@link MyHTTPSDataSink}.
	 */
	public MyHTTPSDataSink(String name) {
		super("", 100, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}
	
	/**
	 * Create new MyHTTPSDataSink with:
	 *
	 * @param dataSourceName Name/ID of {@link MyDataSource} to get data from.
	 * @param samplingPeriod Sampling period of {@link ObserverThread}.
	 * @param accuracy Timing accuracy of {@link ObserverThread}.
	 * @param name
	 * @param hasSourceTimestamp
	 * @param hasSampleTimestamp
	 * @param hasSinkTimestamp
	 * @param acquireDataChannelsAfterPublishing
	 * @param port The port this {@link MyHTTPSDataSink} is listening at
	 * to communicate with the client.
	 */
	public MyHTTPSDataSink(String dataSourceName,
			int samplingPeriod, Accuracy accuracy, String name,
			boolean hasSourceTimestamp, boolean hasSampleTimestamp,
			boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing,
			int port) {
		super(dataSourceName, samplingPeriod, accuracy, name,
				hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp,
				acquireDataChannelsAfterPublishing);
		this.port = port;
	}

	/**
	 * Create new MyHTTPSDataSink with:
	 *
	 * @param dataSource Instance of {@link MyDataSource} to read data from.
	 * @param samplingPeriod Sampling period of {@link ObserverThread}.
	 * @param accuracy Timing accuracy of {@link ObserverThread}.
	 * @param name
	 * @param hasSourceTimestamp
	 * @param hasSampleTimestamp
	 * @param hasSinkTimestamp
	 * @param acquireDataChannelsAfterPublishing
	 * @param port The port this {@link MyHTTPSDataSink} is listening at
	 * to communicate with the client.
	 */
	public MyHTTPSDataSink(MyDataSource dataSource, int samplingPeriod,
			Accuracy accuracy, String name, boolean hasSourceTimestamp,
			boolean hasSampleTimestamp, boolean hasSinkTimestamp,
			boolean acquireDataChannelsAfterPublishing, int port) {
		super(dataSource, samplingPeriod, accuracy, name, hasSourceTimestamp,
				hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.port = port;
	}

	/**
	 * Implementation of the startPublishing()-method of {@link MyDataSinkInterface} interface.
	 * Runs the {@link SimpleHttpsServer} created by {@link #connect()}.
	 * @param multiThreading not used.
	 * @throws MyDataSinkException 
	 */
	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkException {
		// connect must run first, since it is the only place httpsServer is created.
		httpsServer.run();
	}

	@Override
	public void startPublishing() throws MyDataSinkException {
		startPublishing(false);
	}
	
	@Override
	public void addPublishing(String definition) throws MyDataSinkException {
		throw new MyDataSinkException("method is not implemented for "+this.getClass().getName());
	}

	@Override
	public boolean connect() {
		MyHttpsDataHandler httpsDataHandler = new MyHttpsDataHandler(this);
		// Each call makes a new server and the old reference is dropped without being stopped.
		httpsServer = new SimpleHttpsServer(port, httpsDataHandler);
		return true;
	}

	
	@Override
	public boolean isConnected() {
		return true;
	}


	@Override
	public boolean disconnect() {
		logger.log(this.getClass().getName()+"'"+name+"'"+"is being disconnected");
		// Throws NullPointerException when connect was never called.
		httpsServer.stop();
		return true;
	}

	// =====
	// Inner class to handle HTTPS request
	// =====
	private class MyHttpsDataHandler implements HttpHandler {
		
		private MyHTTPSDataSink dataSink = null;

		public MyHttpsDataHandler(MyHTTPSDataSink dataSink) {
			this.dataSink = dataSink;
		}

		@Override
		public void handle(HttpExchange httpExchange) throws IOException {
			// The cast holds only when the server passes HttpsExchange instances; otherwise it
			// throws ClassCastException.
			HttpsExchange httpsExchange = (HttpsExchange) httpExchange;
			logger.log("Client connection from "+httpsExchange.getRemoteAddress().getHostName());
			logger.append("Connected to "+httpsExchange.getLocalAddress().getHostName());
			httpsExchange.getResponseHeaders().add("Access-Control-Allow-Origin" , "*" ); //For CORS Option
			if (httpsExchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) { //For CORS Option
			    httpsExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, OPTIONS");
			    httpsExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
			    httpsExchange.sendResponseHeaders(204, -1);
			    return;
		    }
			byte[] bytes = null;			
			String responseStr = "";
			// Path like <serverroot>/REQUESTDATA
			// and query like <serverroot>?channel=<CHANNEL_NAME>
			String requestRoot = httpsExchange.getRequestURI().getRawPath();
			String requestedChannel = httpsExchange.getRequestURI().getQuery();
			logger.append(requestRoot+"?"+requestedChannel);
			// If request-URI is not /REQUESTDATA then send an error message.
			// Else:
			//   if request-URI contains query "channel=<CHANNEL_NAME>", then send data
			//   else send an error message as response
			if (requestRoot.equals("/REQUESTDATA")) {			
				if (requestedChannel != null && requestedChannel.contains("channel=")) {
					// Every "channel=" is removed, so any other query parameters stay in the name
					// being looked up.
					requestedChannel = requestedChannel.replace("channel=", "");
					// Throws NullPointerException when no data source is set.
					DataChannel dc = dataSink.getDataSource().getDataChannelByName(requestedChannel);
					if (dc != null) {
						responseStr = dc.getValue().toString();
					} else {
						responseStr = "Requested "+DataChannel.class.getSimpleName()+"["+requestedChannel+"]"+" could not be found.";
					}
					bytes = responseStr.getBytes();
				} else {
					responseStr = "HTTP Request did not contain 'channel='-query";
					logger.log(Log.Level.ERROR, responseStr);
					bytes = responseStr.getBytes();
				}						
			} else {
				responseStr = "HTTP Request did not come from URL = '/REQUESTDATA'";
				logger.log(Log.Level.ERROR, responseStr);
				bytes = responseStr.getBytes();
			}
			logger.append("Send Response: "+responseStr);
			// Errors also reply 200; only the body tells success from failure.
			httpsExchange.sendResponseHeaders(200, bytes.length); //200 = SC_OK
			OutputStream stream = httpsExchange.getResponseBody();
			stream.write(bytes);
			stream.close();
		}
		
	}
}
