/*
 * Drives EinAchserKgtMiniControlServer through a MyOpcUaClient, as an operator would, writing and
 * reading nodes under CONTROLS in namespace 2. It checks the result on GPIO pins and in the PWM
 * settings. The tests run in name order and share one controller and one client, so each starts
 * from the state the previous one left. Speed control is checked through PWM frequency, duty and
 * mode. Position control is checked by counting rising edges on the PWM pin. Pin 21 follows
 * Enable, pin 2 is the emergency stop input and pin 4 a limit switch.
 */
package net.nortaria.botg.einachserkgtmini;

import static net.nortaria.botg.opcua.OpcUaTestServer.CONTROLS;
import static net.nortaria.botg.opcua.OpcUaTestServer.ENDPOINT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.nortaria.botg.opcua.MyOpcUaClient;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigital;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.wiringpi.Gpio;

/**
 * Drives the controller as an operator's OPC UA client would, on the pi4j stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EinAchserKgtMiniControlServerTest {

	/**
	 * The pin whose PWM settings are read and whose pulses are counted.
	 */
	private static final int PWM_PIN = 26;
	private static MyOpcUaClient client;

	@BeforeClass
	public static void startController() {
		// No reference is kept; the client connects to ENDPOINT right after.
		new EinAchserKgtMiniControlServer("127.0.0.1");
		client = new MyOpcUaClient(ENDPOINT);
		assertTrue(client.connect());
	}

	/**
	 * Polls every 20 ms and fails the test once 10 s have passed without the condition.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static void waitForState(String state) throws InterruptedException {
		waitFor(() -> state.equals(client.readString(2, CONTROLS + "State")));
	}

	private static GpioPinDigital pin(int address) {
		return GpioFactory.getInstance().getProvisionedPin(RaspiPin.getPinByAddress(address));
	}

	/**
	 * Clearing Execute first makes the last write a change from false to true. In between, the
	 * wait confirms that speed control switched position control off and raised pin 21. The final
	 * wait requires state MOVING.
	 */
	private static void startSpeedControl(double speed) throws InterruptedException {
		client.writeBoolean(2, CONTROLS + "Execute", false);
		Thread.sleep(100);
		client.writeDouble(2, CONTROLS + "TargetSpeed_min", speed);
		client.writeBoolean(2, CONTROLS + "EnableSpeedControl", true);
		client.writeBoolean(2, CONTROLS + "Enable", true);
		waitFor(() -> !client.readBoolean(2, CONTROLS + "EnablePositionControl") && pin(21).getState() == PinState.HIGH);
		Thread.sleep(100);
		client.writeBoolean(2, CONTROLS + "Execute", true);
		waitForState("MOVING");
		Thread.sleep(100);
	}

	@Test
	public void test1SpeedControlMoves() throws Exception {
		startSpeedControl(60);
		// the clock divisor is an integer, so the output comes within 0.25 % of 400 Hz
		assertEquals(400.0, Gpio.getPwmFrequency(PWM_PIN), 1);
		assertEquals(0.5, Gpio.getPwmDuty(PWM_PIN), 0.05);
		assertEquals(Gpio.PWM_MODE_MS, Gpio.getPwmMode());
	}

	@Test
	public void test2PositionControlSendsTheSteps() throws Exception {
		client.writeBoolean(2, CONTROLS + "Execute", false);
		client.writeDouble(2, CONTROLS + "RelPos_mm", 1.0);
		// The pitch is written to a property node and stays at 5 mm for the later tests.
		client.writeDouble(2, "EinAchserKgtMini/FeedAxis/Ball_Screw/Properties/Pitch_mm", 5.0);
		client.writeBoolean(2, CONTROLS + "EnablePositionControl", true);
		// The pin is checked for null before its state is read, then must be LOW with the state
		// back at IN_CONTROL.
		waitFor(() -> !client.readBoolean(2, CONTROLS + "EnableSpeedControl") && pin(PWM_PIN) != null && pin(PWM_PIN).getState() == PinState.LOW
				&& "IN_CONTROL".equals(client.readString(2, CONTROLS + "State")));
		AtomicInteger pulses = new AtomicInteger();
		// The listener is attached before Execute, so no pulse of the move is missed.
		pin(PWM_PIN).addListener(event -> {
			if (event.getState() == PinState.HIGH) pulses.incrementAndGet();
		});
		Thread.sleep(100);
		client.writeBoolean(2, CONTROLS + "Execute", true);
		// 1 mm / 5 mm pitch * 400 steps per revolution
		waitFor(() -> pulses.get() == 80);
		waitForState("IN_CONTROL");
		Thread.sleep(100);
		// After the state returns to IN_CONTROL and 100 ms more, the count must still be exactly
		// 80, with no extra pulse.
		assertEquals(80, pulses.get());
	}

	@Test
	public void test3FrequencyThatCannotBeSet() throws Exception {
		// 0.5 /min are 3.3 Hz, below what clock divisor and range can make
		startSpeedControl(0.5);
		// A frequency that cannot be set leaves the PWM output at 0 Hz.
		assertEquals(0.0, Gpio.getPwmFrequency(PWM_PIN), 0);
	}

	@Test
	public void test4EmergencyStopStopsTheDrive() throws Exception {
		startSpeedControl(120);
		// 120 * 400 / 60 = 800 Hz.
		assertEquals(800.0, Gpio.getPwmFrequency(PWM_PIN), 2);
		GpioPinDigitalInput emergencyStop = (GpioPinDigitalInput) pin(2);
		// High then low gives the input a falling edge and leaves it low, that is engaged, until
		// test 5 sets it high again.
		emergencyStop.applyInput(PinState.HIGH);
		emergencyStop.applyInput(PinState.LOW);
		waitFor(() -> client.readBoolean(2, CONTROLS + "EmergencyStop") && !client.readBoolean(2, CONTROLS + "Enable"));
		Thread.sleep(100);
		assertEquals(0.0, Gpio.getPwmFrequency(PWM_PIN), 0);
		// The stop must drop pin 21 and clear both Execute and Enable on the server.
		assertEquals(PinState.LOW, pin(21).getState());
		assertFalse(client.readBoolean(2, CONTROLS + "Execute"));
		assertFalse(client.readBoolean(2, CONTROLS + "Enable"));
	}

	@Test
	public void test5InterlocksHighSpeedAndLimitSwitch() throws Exception {
		// the emergency stop of test 4 is still engaged, so Enable does not reach the drive
		client.writeBoolean(2, CONTROLS + "Enable", true);
		Thread.sleep(300);
		assertEquals(PinState.LOW, pin(21).getState());
		assertFalse(client.readBoolean(2, CONTROLS + "Enable"));
		((GpioPinDigitalInput) pin(2)).applyInput(PinState.HIGH);
		waitFor(() -> !client.readBoolean(2, CONTROLS + "EmergencyStop"));

		// 750 /min are 5 kHz, where a range of 1 count would leave no room for the duty
		startSpeedControl(750);
		// 750 * 400 / 60 = 5000 Hz.
		assertEquals(5000.0, Gpio.getPwmFrequency(PWM_PIN), 10);
		assertEquals(0.5, Gpio.getPwmDuty(PWM_PIN), 0.05);

		// position control again after speed control, stopped by a limit switch
		client.writeBoolean(2, CONTROLS + "Execute", false);
		// 100 mm at the 5 mm pitch of test 2 is 20 revolutions, 8000 pulses. A count below 8000
		// shows the limit switch cut the move short.
		client.writeDouble(2, CONTROLS + "RelPos_mm", 100.0);
		client.writeBoolean(2, CONTROLS + "EnablePositionControl", true);
		waitFor(() -> !client.readBoolean(2, CONTROLS + "EnableSpeedControl") && "IN_CONTROL".equals(client.readString(2, CONTROLS + "State")));
		AtomicInteger pulses = new AtomicInteger();
		pin(PWM_PIN).addListener(event -> {
			if (event.getState() == PinState.HIGH) pulses.incrementAndGet();
		});
		client.writeBoolean(2, CONTROLS + "Execute", true);
		// More than 100 pulses show the move is under way before the switch closes.
		waitFor(() -> pulses.get() > 100);
		GpioPinDigitalInput rightLimit = (GpioPinDigitalInput) pin(4);
		rightLimit.applyInput(PinState.HIGH);
		waitFor(() -> !client.readBoolean(2, CONTROLS + "Execute") && "IN_CONTROL".equals(client.readString(2, CONTROLS + "State")));
		Thread.sleep(100);
		int stopped = pulses.get();
		Thread.sleep(300);
		// At most one pulse may follow the stop.
		assertTrue("pulses after the limit switch: " + (pulses.get() - stopped), pulses.get() - stopped <= 1 && stopped < 8000);
		// The switch is opened again so it is not left closed.
		rightLimit.applyInput(PinState.LOW);
	}
}
