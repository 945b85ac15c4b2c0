/*
 * Wraps the JDK's built-in HttpServer, binds it to a port (4040 by default) and serves one
 * context, /REQUESTDATA. That context uses either an inner handler or one the caller supplies.
 * Construction only binds and configures the server; run() starts serving and stop() shuts it
 * down. The inner handler answers CORS preflight requests and otherwise replies with a random
 * number as text.
 */
package net.nortaria.botg.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import net.nortaria.botg.logger.Log;

/**
 * A Class for a simple HTTP server
 *
 */
public class SimpleHttpServer {
	
	
	private HttpServer server = null;
	
	private int port = 4040;
	
	private Log logger = new Log();
	

	public SimpleHttpServer() {
		this(4040);
	}
	
	public SimpleHttpServer(final int port) {
		this.port  = port;
        try {
			// A backlog of 0 selects the system default. If binding fails, the exception is only
			// reported and server stays null, so run() and stop() then throw a
			// NullPointerException.
			this.server = HttpServer.create(new InetSocketAddress(this.port), 0);
			this.server.createContext("/REQUESTDATA", new MyHttpHandler());
	        // A null executor makes the server use its default executor.
	        this.server.setExecutor(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
	
	public SimpleHttpServer(final int port, final HttpHandler httpHandler) {
		this.port  = port;
        try {
			this.server = HttpServer.create(new InetSocketAddress(this.port), 0);
			this.server.createContext("/REQUESTDATA", httpHandler);
	        this.server.setExecutor(null);
		} catch (IOException e) {
			this.logger.log(e);
		}
        
	}
	
	public void run() {
		this.server.start();
	}
	
	public void stop() {
		// Waits up to 10 seconds for exchanges in progress to finish before closing.
		this.server.stop(10);
	}
	

	public int getPort() {
		return port;
	}

	
	public Log getLogger() {
		return logger;
	}

	public void setLogger(Log logger) {
		this.logger = logger;
	}

	public HttpServer getServer() {
		return server;
	}



	private class MyHttpHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            logger.log("Connected to "+httpExchange.getLocalAddress().getHostName());
            byte[] responseByteVal = (Math.random()+"").getBytes();
            httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin","*");
            if(httpExchange.getRequestMethod().equalsIgnoreCase("OPTIONS")){
                httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods","GET, OPTIONS");
                httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers","Content-Type,Authorization");
                // Status 204 with length -1 sends headers only, with no body.
                httpExchange.sendResponseHeaders(204, -1);
                return;
            }
            httpExchange.sendResponseHeaders(200, responseByteVal.length);
            OutputStream os = httpExchange.getResponseBody();
            os.write(responseByteVal);
            os.close();
        }
    }
}
