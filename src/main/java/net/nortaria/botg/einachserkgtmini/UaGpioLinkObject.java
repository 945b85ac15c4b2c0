/*
 * Holds no state and only offers a constructor without arguments.
 */
package net.nortaria.botg.einachserkgtmini;

public class UaGpioLinkObject {
	
	public UaGpioLinkObject() {
	}

}
