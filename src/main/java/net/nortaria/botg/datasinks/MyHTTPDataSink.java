package net.nortaria.botg.datasinks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.http.SimpleHttpServer;
import net.nortaria.botg.logger.Log;

/**
 * HTTP Server encapsulated in an {@link MyDataSink} interface. Provides a HTTP request-handler.
 * 
 *
 */
public class MyHTTPDataSink extends MyDataSink {
	private SimpleHttpServer httpServer = null;
	private int port = 0;
	
	/**
	 * Create new MyHTTPDataSink with name.
	 * 
	 * @param name Use a meaningful alias for this {@link MyHTTPDataSink}.
	 */
	public MyHTTPDataSink(String name) {
		// Port stays 0 with this constructor.
		super("", 100, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}
	
	/**
	 * Create new MyHTTPDataSink with:
	 *
	 * @param dataSourceName Name/ID of {@link MyDataSource} to get data from.
	 * @param samplingPeriod Sampling period of {@link ObserverThread}.
	 * @param accuracy Timing accuracy of {@link ObserverThread}.
	 * @param name
	 * @param hasSourceTimestamp
	 * @param hasSampleTimestamp
	 * @param hasSinkTimestamp
	 * @param acquireDataChannelsAfterPublishing
	 * @param port The port this {@link MyHTTPDataSink} is listening at
	 * to communicate with the client.
	 */
	public MyHTTPDataSink(String dataSourceName,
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
	 * Create new MyHTTPDataSink with:
	 *
	 * @param dataSource Instance of {@link MyDataSource} to read data from.
	 * @param samplingPeriod Sampling period of {@link ObserverThread}.
	 * @param accuracy Timing accuracy of {@link ObserverThread}.
	 * @param name
	 * @param hasSourceTimestamp
	 * @param hasSampleTimestamp
	 * @param hasSinkTimestamp
	 * @param acquireDataChannelsAfterPublishing
	 * @param port The port this {@link MyHTTPDataSink} is listening at
	 * to communicate with the client.
	 */
	public MyHTTPDataSink(MyDataSource dataSource, int samplingPeriod,
			Accuracy accuracy, String name, boolean hasSourceTimestamp,
			boolean hasSampleTimestamp, boolean hasSinkTimestamp,
			boolean acquireDataChannelsAfterPublishing, int port) {
		super(dataSource, samplingPeriod, accuracy, name, hasSourceTimestamp,
				hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.port = port;
	}


	/**
	 * Implementation of the startPublishing()-method of {@link MyDataSinkInterface} interface.
	 * Adds {@link MyHttpDataHandler} to a new {@link SimpleHttpServer} and runs it.
	 * @param multiThreading not used.
	 * @throws MyDataSinkException 
	 */
	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkException {
		// A new server is created on every call, and the handler reads the data source per
		// request, so it may be set after start.
		MyHttpDataHandler httpDataHandler = new MyHttpDataHandler(this);
		httpServer = new SimpleHttpServer(port, httpDataHandler);
		// disconnect calls stop on this server, so it throws NullPointerException if this method
		// has not run first.
		httpServer.run();
	}
	
	@Override
	public void startPublishing() throws MyDataSinkException {
		startPublishing(false);
	}
	
	@Override
	public void addPublishing(String definition) throws MyDataSinkException {
		throw new MyDataSinkException("method is not implemented for "+this.getClass().getName());
	}

	
	// -----------------------------------------------
	// This method is not required for HTTP.
	// -----------------------------------------------
	@Override
	public boolean connect() {
		// Always true; the server is created in startPublishing, not here.
		return true;
	}


	@Override
	public boolean isConnected() {
		return true;
	}


	@Override
	public boolean disconnect() {
		logger.log(this.getClass().getName()+"'"+name+"'"+"is being disconnected");
		httpServer.stop();
		return true;
	}

	
	// =====
	// Setter and Getter
	// =====

	public SimpleHttpServer getHttpServer() {
		return httpServer;
	}

	public int getPort() {
		return port;
	}
	
	// =====
	// Inner class to handle HTTP request
	// =====
	private class MyHttpDataHandler implements HttpHandler {
		
		private MyHTTPDataSink dataSink = null;

		public MyHttpDataHandler(MyHTTPDataSink dataSink) {
			this.dataSink = dataSink;
		}

		@Override
		public void handle(HttpExchange httpExchange) throws IOException {
			logger.log("Client connection from "+httpExchange.getRemoteAddress().getHostName());
			logger.append("Connected to "+httpExchange.getLocalAddress().getHostName());
			// Added before the method check so both the preflight and the data reply carry it.
			httpExchange.getResponseHeaders().add( "Access-Control-Allow-Origin" , "*" ); //For CORS Option
			if (httpExchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) { //For CORS Option
			    httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, OPTIONS");
			    httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
			    // A length of -1 sends no body, which fits a 204 reply.
			    httpExchange.sendResponseHeaders(204, -1);
			    return;
		    }
			byte[] bytes = null;			
			String responseStr = "";
			// Path like localhost:<PORT>/REQUESTDATA
			// and query like localhost:<PORT>?channel=<CHANNEL_NAME>
			String requestRoot = httpExchange.getRequestURI().getRawPath();
			String requestedChannel = httpExchange.getRequestURI().getQuery();
			logger.append(requestRoot+"?"+requestedChannel);
			// If request-URI is not /REQUESTDATA then send an error message.
			// Else:
			//   if request-URI contains query "channel=<CHANNEL_NAME>", then send data
			//   else send an error message as response
			if (requestRoot.equals("/REQUESTDATA")) {			
				if (requestedChannel != null && requestedChannel.contains("channel=")) {
					// Removes every "channel=" in the query, so "a=1&channel=x" becomes "a=1&x";
					// the lookup only works when the query is just channel=<NAME>.
					requestedChannel = requestedChannel.replace("channel=", "");
					// Throws NullPointerException when no data source is set.
					DataChannel dc = dataSink.getDataSource().getDataChannelByName(requestedChannel);
					if (dc != null) {
						responseStr = dc.getValue().toString();
					} else {
						responseStr = "Requested "+DataChannel.class.getSimpleName()+" ["+requestedChannel+"]"+" could not be found.";
					}
					// getBytes uses the platform default charset.
					bytes = responseStr.getBytes();
				} else {
					responseStr = "HTTP Request did not contain 'channel='-query";
					logger.log(Log.Level.ERROR, responseStr);
					bytes = responseStr.getBytes();
				}						
			} else {
				responseStr = "HTTP Request did not come from URI = '/REQUESTDATA'";
				logger.log(Log.Level.ERROR, responseStr);
				bytes = responseStr.getBytes();
			}
			logger.append("Send Response: "+responseStr);
			// Every non-preflight reply, errors included, is sent with status 200; the body must
			// be sized before it is written.
			httpExchange.sendResponseHeaders(200, bytes.length); //200 = SC_OK
			OutputStream stream = httpExchange.getResponseBody();
			stream.write(bytes);
			// Closing the stream ends the exchange.
			stream.close();
		}
		
	}
}
