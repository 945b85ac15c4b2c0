/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc.asynch;

import javafish.clients.opc.component.OpcGroup;

/**
 * Handed to the listeners of a group each update, with the group whose items were just read.
 */
public class AsynchEvent {

	private final OpcGroup group;

	public AsynchEvent(OpcGroup group) {
		this.group = group;
	}

	public OpcGroup getOPCGroup() {
		return group;
	}
}
