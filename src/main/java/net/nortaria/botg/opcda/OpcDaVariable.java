package net.nortaria.botg.opcda;

import java.util.Objects;

import javafish.clients.opc.variant.Variant;

/**
 * An OPC DA item subscribed by {@link MyOpcDaClient}: the item, the channel it feeds, its last
 * value and the time that value arrived.
 */
public class OpcDaVariable {

	private String itemName = "";
	private String channelName = "";
	private String accessPath = "";
	/**
	 * Written by the subscription thread and read by others. Value and time are separate volatile
	 * fields, so each is read on its own.
	 */
	private volatile Variant value = null;
	private volatile long time = 0;

	/**
	 * A missing item name throws NullPointerException, which MyOpcDaClientDataSource reports as an
	 * unusable definition.
	 */
	public OpcDaVariable(String itemName, String channelName, String accessPath) {
		this.itemName = Objects.requireNonNull(itemName, "itemName");
		this.channelName = channelName;
		this.accessPath = accessPath;
	}

	public String getItemName() {
		return itemName;
	}

	public String getChannelName() {
		return channelName;
	}

	public Variant getValue() {
		return value;
	}

	public void setValue(Variant value) {
		this.value = value;
	}

	/**
	 * The value as double, 0 before the first value arrived.
	 */
	public double getDoubleValue() {
		// While the value is null, 0 is returned.
		return value == null ? 0 : value.getDouble();
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
