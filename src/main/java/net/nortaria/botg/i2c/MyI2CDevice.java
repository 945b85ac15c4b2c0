/*
 * Wraps one device on a Pi4J I2C bus and keeps five ordered command lists for start, config, data,
 * suspend and shutdown. The add methods append to a list; each execute method walks its list in
 * insertion order, writing each command's value to its register, while data commands are only
 * read. Every IOException is logged and swallowed, so a failed read gives 0 and a failed write is
 * skipped.
 */
package net.nortaria.botg.i2c;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.logger.Log.Level;
import net.nortaria.botg.time.TimeUtility;

public class MyI2CDevice {

	private I2CBus bus = null;
	protected I2CDevice device = null;

	private List<I2CCommand> startCommandList = new ArrayList<I2CCommand>();
	private List<I2CCommand> configCommandList = new ArrayList<I2CCommand>();
	private List<I2CCommand> dataCommandList = new ArrayList<I2CCommand>();
	private List<I2CCommand> suspendCommandList = new ArrayList<I2CCommand>();
	private List<I2CCommand> shutDownCommandList = new ArrayList<I2CCommand>();

	protected Log logger =  new Log();

	/**
	 * The bus is opened only when its number is among the ids the factory reports; otherwise, or
	 * when opening throws, bus and device stay null.
	 */
	public MyI2CDevice(int busNumber, int deviceAddress) {
		try {
			int[] ids = I2CFactory.getBusIds();
			logger.log("the following I2C busses were found: " + Arrays.toString(ids));
			if (ArrayUtility.isIntInArray(ids, busNumber)) {
				logger.append("specified bus number " + busNumber + " was found");
				this.bus = I2CFactory.getInstance(busNumber);
				this.device = bus.getDevice(deviceAddress);
			} else {
				logger.log(Level.ERROR, "specified bus number " + busNumber + " was not found");	
			}
		} catch (IOException e) {
			logger.log(Level.ERROR, e);
		} catch (I2CFactory.UnsupportedBusNumberException e) {
			logger.log(Level.ERROR, e);
		}
	}

	public void executeStartCommands() {
		for (I2CCommand cmd : this.startCommandList) {
			try {
				this.device.write(cmd.getRegister(), cmd.getValue());
			} catch (IOException e) {
				logger.log(Level.ERROR, e);
			}
		}
	}

	public void executeConfigCommands() {
		for (I2CCommand cmd : this.configCommandList) {
			try {
				this.device.write(cmd.getRegister(), cmd.getValue());
			} catch (IOException e) {
				logger.log(Level.ERROR, e);
			}
		}
	}

	/**
	 * Index i of the result matches the i-th data command; only each command's register is read
	 * and its value is ignored. An empty list gives an empty array.
	 */
	public int[] executeDataCommands() {
		int[] values = new int[this.dataCommandList.size()];
		int i = 0;
		for (I2CCommand cmd : this.dataCommandList) {
			values[i] = read(cmd.getRegister());
			i++;
		}
		return values;
	}

	public void executeSuspendCommands() {
		for (I2CCommand cmd : this.suspendCommandList) {
			try {
				this.device.write(cmd.getRegister(), cmd.getValue());
			} catch (IOException e) {
				logger.log(Level.ERROR, e);
			}
		}
	}

	public void executeShutdownCommands() {
		for (I2CCommand cmd : this.shutDownCommandList) {
			write(cmd.getRegister(), cmd.getValue());
		}
	}	
	
	public void write(int address, byte value) {
		try {
			this.device.write(address, value);
		} catch (IOException e) {
			logger.log(Level.ERROR, e);
		}
	}
	
	/**
	 * Writes the bytes of data from offset on.
	 */
	public void write(int address, byte[] data, int offset) {
		try {
			// Sends data.length - offset bytes, so a 5-byte array with offset 2 sends bytes 2 to
			// 4, three bytes.
			this.device.write(address, data, offset, data.length - offset);
		} catch (IOException e) {
			logger.log(Level.ERROR, e);
		}
	}
	
	public int read(int fromAddress) {
		try {
			return this.device.read(fromAddress);
		} catch (IOException e) {
			logger.log(Level.ERROR, e);
			// A failed read is logged and returns 0, the same result as a register that reads 0.
			return 0;
		}
	}
	
	/**
	 * The size bytes read land in the buffer from offset on. On failure the buffer is still
	 * returned, holding zeros where nothing was read.
	 */
	public byte[] read(int fromAddress, int offset, int size) {
		// Example: offset 2 and size 4 give a 6-byte buffer whose first two bytes stay 0.
		byte[] buffer = new byte[offset + size];
		try {
			this.device.read(fromAddress, buffer, offset, size);
		} catch (IOException e) {
			logger.log(Level.ERROR, e);
		}
		return buffer;
	}
	
	public void printData() {
		// All data registers are read first, then each name is paired with the value at the same
		// index.
		int[] dataAr = executeDataCommands();
		logger.log("printing data");
		int d = 0;
		for (I2CCommand cmd : dataCommandList) {
			logger.append(cmd.getName() + ": " + dataAr[d]);
			d++;
		}
	}

	public void printDataLoop(int updateInterval) {
		// Never returns; each pass calls printData, which subclasses may override, then sleeps for
		// updateInterval through TimeUtility.
		while (true) {
			printData();
			TimeUtility.sleep(updateInterval);
		}
	}
	
	public void addConfigCommand(String name, int register, byte value) {
		this.configCommandList.add(new I2CCommand(name, register, value));
	}

	/**
	 * Builds a write-form command, but executeDataCommands uses only its register.
	 */
	public void addDataCommand(String name, int register, byte value) {
		this.dataCommandList.add(new I2CCommand(name, register, value));
	}

	public void addStartCommand(String name, int register, byte value) {
		this.startCommandList.add(new I2CCommand(name, register, value));
	}

	public void addShutDownCommand(String name, int register, byte value) {
		this.shutDownCommandList.add(new I2CCommand(name, register, value));
	}

	public void addSuspendCommand(String name, int register, byte value) {
		this.suspendCommandList.add(new I2CCommand(name, register, value));
	}

	public void close() {
		// The device is dropped before the bus closes, and bus is nulled even when closing fails,
		// so later reads or writes find no device.
		this.device = null;
		try {
			this.bus.close();
		} catch (IOException e) {
			logger.log(Level.ERROR, e);
		}
		this.bus = null;
	}

	/**
	 * Returns the live list, so a caller's changes alter what the execute methods run.
	 */
	public List<I2CCommand> getDataCommandList() {
		return dataCommandList;
	}

	public List<I2CCommand> getConfigCommandList() {
		return configCommandList;
	}

	public List<I2CCommand> getStartCommandList() {
		return startCommandList;
	}

	public List<I2CCommand> getShutDownCommandList() {
		return shutDownCommandList;
	}

	public List<I2CCommand> getSuspendCommandList() {
		return suspendCommandList;
	}

}
