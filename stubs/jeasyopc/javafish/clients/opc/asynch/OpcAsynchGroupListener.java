/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc.asynch;

public interface OpcAsynchGroupListener {

	void getAsynchEvent(AsynchEvent event);
}
