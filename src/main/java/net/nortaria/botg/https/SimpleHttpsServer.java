/*
 * Hosts one HTTPS server on the given port whose only context, /REQUESTDATA, is served by the
 * caller's handler. The constructor creates and configures the server, run starts it and stop
 * shuts it down; TLS comes from the JVM default SSL context.
 */
package net.nortaria.botg.https;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.nortaria.botg.logger.Log;

/**
 * The HTTPS twin of {@link net.nortaria.botg.http.SimpleHttpServer}. It uses the JVM's default SSL
 * context, i.e. the key store given by javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword.
 */
public class SimpleHttpsServer {

	private HttpsServer server = null;

	private int port = 4443;

	private Log logger = new Log();

	public SimpleHttpsServer(final int port, final HttpHandler httpHandler) {
		this.port = port;
		try {
			this.server = HttpsServer.create(new InetSocketAddress(this.port), 0);
			this.server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			this.server.createContext("/REQUESTDATA", httpHandler);
			// A null executor makes the server run handlers on the thread that start creates.
			this.server.setExecutor(null);
		} catch (IOException | NoSuchAlgorithmException e) {
			this.logger.log(e);
		}
	}

	public void run() {
		this.server.start();
	}

	public void stop() {
		// Waits at most 10 seconds for running exchanges to finish before closing.
		this.server.stop(10);
	}

	public int getPort() {
		return port;
	}
}
