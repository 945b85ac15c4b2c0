/*
 * Empty marker interface with no methods; the Device class implements it.
 */
package net.nortaria.botg.device;

public interface DeviceInterface {

}
