package net.nortaria.botg.http;

/**
 * A class for a simple HTTP client.
 * TODO implement
 *
 */
public class SimpleHttpClient {
	
	
	/**
	 * Holds no state and does no work yet.
	 */
	public SimpleHttpClient() {

	}
	
}
