package net.nortaria.botg.einachserkgtmini;

import com.pi4j.io.gpio.GpioPinDigital;

import net.nortaria.botg.opcua.OpcUaVariable;

/**
 * Ties a named ObservedObject to one OPC UA variable and one digital GPIO pin. It only holds the
 * references.
 */
public class GpioOpcLink {
	private String name = "";
	private ObservedObject object = null;
	private OpcUaVariable opcUaVar = null;
	private GpioPinDigital digitalPin = null;


	public GpioOpcLink(String name, ObservedObject object, OpcUaVariable opcUaVar, GpioPinDigital digitalPin) {
		super();
		this.setName(name);
		this.object = object;
		this.setOpcUaVar(opcUaVar);
		this.setDigitalPin(digitalPin);
	}


	/**
	 * @return the digitalPin
	 */
	public GpioPinDigital getDigitalPin() {
		return digitalPin;
	}


	/**
	 * @param digitalPin the digitalPin to set
	 */
	public void setDigitalPin(GpioPinDigital digitalPin) {
		this.digitalPin = digitalPin;
	}


	/**
	 * @return the opcUaVar
	 */
	public OpcUaVariable getOpcUaVar() {
		return opcUaVar;
	}


	/**
	 * @param opcUaVar the opcUaVar to set
	 */
	public void setOpcUaVar(OpcUaVariable opcUaVar) {
		this.opcUaVar = opcUaVar;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the object
	 */
	public ObservedObject getValue() {
		return object;
	}


	/**
	 * @param object the object to set
	 */
	public void setValue(Object object) {
		// The cast makes any non-null argument that is not an ObservedObject throw
		// ClassCastException. A null argument is stored as is.
		this.object = (ObservedObject)object;
	}
	
	
}
