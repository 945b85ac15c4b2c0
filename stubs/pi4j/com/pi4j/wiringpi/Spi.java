/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.wiringpi;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The two SPI channels: a transfer sends the buffer and fills it with the bytes the attached
 * device answers, which a test or driver sets with {@link #setResponse(int, byte[])}.
 */
public class Spi {

	public static final int CHANNEL_0 = 0;
	public static final int CHANNEL_1 = 1;

	private static final Map<Integer, Integer> SPEEDS = new ConcurrentHashMap<Integer, Integer>();
	private static final Map<Integer, byte[]> RESPONSES = new ConcurrentHashMap<Integer, byte[]>();
	private static final Map<Integer, byte[]> SENT = new ConcurrentHashMap<Integer, byte[]>();

	/**
	 * The channel's file handle, or -1 for an unknown channel or a speed outside 500 kHz..32 MHz.
	 */
	public static int wiringPiSPISetup(int channel, int speed) {
		if ((channel != CHANNEL_0 && channel != CHANNEL_1) || speed < 500000 || speed > 32000000) {
			return -1;
		}
		SPEEDS.put(channel, speed);
		// The channel number serves as the handle, while wiringPi returns the opened device's file
		// descriptor.
		return channel;
	}

	/**
	 * Sends len bytes of data and overwrites them with the device's answer (zeros past its end);
	 * -1 if the channel was not set up.
	 */
	public static int wiringPiSPIDataRW(int channel, byte[] data, int len) {
		if (!SPEEDS.containsKey(channel)) {
			return -1;
		}
		SENT.put(channel, Arrays.copyOf(data, len));
		byte[] response = RESPONSES.getOrDefault(channel, new byte[0]);
		for (int i = 0; i < len; i++) {
			data[i] = i < response.length ? response[i] : 0;
		}
		return len;
	}

	/**
	 * Stand-in only: what the device on the channel answers to the next transfers.
	 */
	public static void setResponse(int channel, byte[] response) {
		RESPONSES.put(channel, response.clone());
	}

	/**
	 * Stand-in only: the bytes of the last transfer on the channel.
	 */
	public static byte[] getSent(int channel) {
		return SENT.get(channel);
	}
}
