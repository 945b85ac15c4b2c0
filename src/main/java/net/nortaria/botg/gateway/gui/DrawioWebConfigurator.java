package net.nortaria.botg.gateway.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.nortaria.botg.webserver.SimpleWebServer;

/**
 * A Class for the web based configuration of a Gateway device based on a Drawio server application.
 *
 */
public class DrawioWebConfigurator {

	public static void main(String[] args) {
		
		// Init web server
		SimpleWebServer webServer = new SimpleWebServer();
		// The web root is resolved relative to the working directory, so the program must start
		// from the folder holding res.
		SimpleWebServer.setWebRoot(
				new File("."+File.separator+"res"+
						File.separator+"drawio"+File.separator+"webapp-test"));
		
		// Open the browser once, then keep serving clients
		boolean runOnce=true;
		// The browser is opened only on the first pass; after that the loop only adds client
		// threads and never ends.
		while (true) {
			if (runOnce) {
				try {
					Desktop.getDesktop()
							.browse(new URI("http://localhost:" + webServer.getPort()));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				runOnce = false;
			}
		
			// Wait for clients
			webServer.addNewClientThread();
		}
	}

}
