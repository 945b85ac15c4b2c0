/*
 * Holds one named register operation for an I2C device: a register number, a byte value and a read
 * or write mode that only the constructor chosen sets.
 */
package net.nortaria.botg.i2c;

public class I2CCommand {
	
	private String name = "";
	private int register = 0;
	private byte value = 0x00;
	private boolean readWrite = true; //true = read; false = write; DEFAULT = read;
	
	/**
	 * Read form: value keeps its default of 0.
	 */
	public I2CCommand(String name, int register) {
		this.name = name;
		this.register = register;
		this.readWrite = true;
	}
	
	/**
	 * Write form; no setter changes the mode, so a command keeps it for life.
	 */
	public I2CCommand(String name, int register, byte value) {
		this.name = name;
		this.register = register;
		this.value = value;
		this.readWrite = false;

	}

	public int getRegister() {
		return this.register;
	}

	public void setRegister(int register) {
		this.register = register;
	}

	public byte getValue() {
		return this.value;
	}

	public void setValue(byte value) {
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isReadWrite() {
		return this.readWrite;
	}
}
