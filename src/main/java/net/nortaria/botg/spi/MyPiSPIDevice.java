package net.nortaria.botg.spi;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.spi.SpiDevice;
import com.pi4j.wiringpi.Spi;

import net.nortaria.botg.logger.Log;

public class MyPiSPIDevice {

	private SpiDevice spiDevice = null;

	private int channelNum = 0;

	private int clockSpeed = 32000000; // 32 MHz

	private int addressSlaveSelect = -1;

	private GpioPinDigitalOutput slaveSelectPin = null;

	protected Log logger = new Log();

	public MyPiSPIDevice() {
		// Defaults are SPI channel 0, 32 MHz, and RaspiPin address 8 as the manually driven slave
		// select.
		this(Spi.CHANNEL_0, 32000000, 8);
	}

	/**
	 * 
	 * @param channelNum       : either Spi.CHANNEL_0 or Spi.CHANNEL_1
	 * @param clockSpeed       : e.g. 32000000
	 * @param addressSlaveSelect : address of the pin (RaspiPin) to be driven
	 *                  manually as slaveSelect pin
	 */
	public MyPiSPIDevice(int channelNum, int clockSpeed, int addressSlaveSelect) {
		this.channelNum = channelNum;
		this.clockSpeed = clockSpeed;
		this.addressSlaveSelect = addressSlaveSelect;
	}

	/**
	 * Sets up the SPI channel and provisions the slaveSelect pin as output.
	 * 
	 * @return true on success, otherwise false.
	 */
	public boolean openDevice() {

		// A negative handle means setup failed. The method then returns before any GPIO pin is
		// provisioned, so slaveSelectPin stays null.
		int fd = Spi.wiringPiSPISetup(channelNum, clockSpeed);
		if (fd <= -1) {
			logger.log(Log.Level.ERROR, "SPI SETUP FAILED");
			return false;
		}
		
		GpioController gpio = GpioFactory.getInstance();
		// Must succeed before setSlaveSelectPin is used, because slaveSelectPin starts as null.
		slaveSelectPin = gpio.provisionDigitalOutputPin(RaspiPin.getPinByAddress(addressSlaveSelect));

		return true;
	}

	public byte[] writeReadFromBus(byte command, int sizeOfReceiveBuffer) {

		// The buffer length is both the bytes sent and the bytes received. Only byte 0 carries the
		// command and the rest go out as zeros. The transfer overwrites the buffer in place with
		// the reply. A size of 0 throws on the next line.
		byte[] buffer = new byte[sizeOfReceiveBuffer];
		buffer[0] = command;

		int i = Spi.wiringPiSPIDataRW(channelNum, buffer, sizeOfReceiveBuffer);
		if (i == -1) {
			throw new RuntimeException("SPI Read Write Operation failed");
		}

		return buffer;
	}

	public void setSlaveSelectPin(boolean onOff) {
		slaveSelectPin.setState(onOff);
	}

	/**
	 * 
	 * @return the channelNum
	 */
	public int getChannelNum() {
		return channelNum;
	}

	/**
	 * 
	 * @return the clockSpeed
	 */
	public int getClockSpeed() {
		return clockSpeed;
	}

	/**
	 * 
	 * @return the spiDevice
	 */
	public SpiDevice getSpiDevice() {
		return spiDevice;
	}

	/**
	 * @return the slaveSelectPin
	 */
	public GpioPinDigitalOutput getSlaveSelectPin() {
		return slaveSelectPin;
	}

	/**
	 * @return the addressSlaveSelect
	 */
	public int getAddressSlaveSelect() {
		return addressSlaveSelect;
	}

}
