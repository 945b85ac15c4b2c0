/*
 * Stand-in for JEasyOpc (a Windows COM library that no registry serves): only the members this
 * project calls, working in memory. The README names it.
 */
package javafish.clients.opc.exception;

public class UnableAddGroupException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnableAddGroupException(String message) {
		super(message);
	}
}
