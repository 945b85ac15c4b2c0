/*
 * Empty class that implements DeviceInterface and adds no fields or methods.
 */
package net.nortaria.botg.device;

public class Device implements DeviceInterface {

}
