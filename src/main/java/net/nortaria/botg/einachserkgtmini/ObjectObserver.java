/*
 * Implements java.util.Observer so Observable subjects can push values to it; update sorts each
 * value by type, and the name is fixed at construction.
 */
package net.nortaria.botg.einachserkgtmini;

import java.util.Observable;
import java.util.Observer;

public class ObjectObserver implements Observer {
	private String name;
	
	public ObjectObserver(String name) {
		this.name = name;
	}


	@Override
	public void update(Observable obs, Object obj) {
		// Null or any other type matches no branch.
		if (obj instanceof Boolean) {
			
		}else if (obj instanceof String) {
			
		}else if (obj instanceof Double) {
			
		}else if (obj instanceof Integer) {
			
		}else if (obj instanceof Long) {
			
		}
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	
}
