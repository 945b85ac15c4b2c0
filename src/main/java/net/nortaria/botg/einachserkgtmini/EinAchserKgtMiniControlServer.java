/*
 * Runs a single-axis drive controller on a Raspberry Pi. An embedded OPC UA server is started from
 * an XML namespace, and a local client connects to it. A background link thread copies command
 * values from OPC UA into observable fields and writes status fields back, pass after pass.
 * Observers on those fields carry the control logic: the three mode flags exclude each other,
 * Enable drives a GPIO pin, and Execute turns target speed and relative position into a pulse
 * frequency and count. Limit switches and the emergency-stop input cut the pulses. Pulses come
 * from wiringPi hardware PWM in speed mode, or from a PWMThread toggling a Pi4J pin in position
 * mode.
 */
package net.nortaria.botg.einachserkgtmini;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;
import com.pi4j.wiringpi.Gpio;

import java.io.File;
import java.util.Observable;

import net.nortaria.botg.logger.Log;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.MyOpcUaServer;
import net.nortaria.botg.opcua.OpcUaVariable;
import net.nortaria.botg.time.TimeUtility;

/**
 * Holds all controller state as fields shared by the main thread, the link thread, Pi4J listener
 * threads and the pulse thread; the inner classes reach it through their controlServer reference.
 */
public class EinAchserKgtMiniControlServer {
	
	//Class Variables
	private boolean 			isRunning 				= false;
	/**
	 * Relative to the working directory and built with the platform separator; the constructor
	 * loads it into the server before the server starts.
	 */
	private String 				xmlFilePath 			= "res" + File.separatorChar + "EinAchserMiniOPCNamespace.xml";
	private MyOpcUaServer 		uaServer 				= null;
	private MyOpcUaClient 		uaClient 				= null;
	/**
	 * Assigned by UaLinkThread's own constructor, not by startUaLinkThread; printIOStates
	 * dereferences it to report the link cycle time.
	 */
	private UaLinkThread 		uaLinkThread 			= null;
	
	//Controller States
	private ObservedObject		state 				= new ObservedObject("DISABLED");
	
	//Control Vars
	private ObservedObject		enableSpeedControl 	= new ObservedObject(false);
	/**
	 * The observer on each mode flag clears the other two when it becomes true, so at most one
	 * mode is meant to be active at a time.
	 */
	private ObservedObject		enablePositionControl = new ObservedObject(false);
	private ObservedObject		enableCycleControl 	= new ObservedObject(false);
	/**
	 * When positive, truncated to long and passed to TimeUtility.sleep at each limit-switch hit in
	 * cycle mode.
	 */
	private ObservedObject		cyclePause 			= new ObservedObject(0.0);

	//Sensor Inputs
	private ObservedObject		leftLimitSwitch 	= new ObservedObject(false);
	/**
	 * Limit switch values are true while their input pin reads HIGH.
	 */
	private ObservedObject		rightLimitSwitch 	= new ObservedObject(false);
	/**
	 * Inverted relative to the limit switches: true while its input pin reads LOW.
	 */
	private ObservedObject		emergencyStop 		= new ObservedObject(false);
	
	//IO Vars
	private ObservedObject		targetSpeed_min		= new ObservedObject(0.0d);
	/**
	 * Holds the frequency actually applied by setPWM, or 0 when the pulses are off.
	 */
	private ObservedObject		pwm					= new ObservedObject(0.0);
	/**
	 * Steps per motor revolution; nothing in the link thread writes it, so it stays 400 unless the
	 * code changes it.
	 */
	private ObservedObject		stepResolution		= new ObservedObject(400);
	/**
	 * Relative move in millimetres; with pitch_mm and stepResolution it gives the pulse count for
	 * position mode.
	 */
	private ObservedObject		relPos_mm			= new ObservedObject(0.0d);
	private ObservedObject		pitch_mm			= new ObservedObject(0.0);
	/**
	 * The Execute observer acts only on a change to true; stop paths write false both here and to
	 * OPC UA, so the link thread does not read a stale true back.
	 */
	private ObservedObject		execute				= new ObservedObject(false);
	private ObservedObject		enable				= new ObservedObject(false);
	private ObservedObject		direction			= new ObservedObject(false);
	/**
	 * Counts half cycles in 0.5 steps: each limit hit in cycle mode adds 0.5, so one left-right
	 * round trip adds 1.0.
	 */
	private ObservedObject		cycleCount			= new ObservedObject(0.0);
	private ObservedObject		resetCycleCount		= new ObservedObject(false);
	
	//GPIO Inputs
	private GpioController		gpioHandler				= null;
	/**
	 * Pin numbers are wiringPi addresses, resolved through RaspiPin.getPinByAddress; the PWM pin
	 * is also passed directly to the wiringPi Gpio calls.
	 */
	private int 				rightLimitSwitch_pinNumber	= 4;
	private GpioPinDigitalInput rightLimitSwitch_pin 	= null;
	/**
	 * Timestamps from System.nanoTime in the pin listener; the observers subtract them from the
	 * current time to log the reaction time in nanoseconds.
	 */
	private long				lastRightLimitSwitchGpioEvent=0;
	private int 				leftLimitSwitch_pinNumber	= 5;
	private GpioPinDigitalInput leftLimitSwitch_pin 	= null;
	private long				lastLeftLimitSwitchGpioEvent=0;
	private int 				emergencyStop_pinNumber	= 2;
	private GpioPinDigitalInput emergencyStop_pin 	= null;
	private long				lastEmergencyStopGpioEvent=0;
	
	//GPIO Outputs
	private int 				enable_pinNumber	= 21;
	private GpioPinDigitalOutput enable_pin 	= null;
	private int 				direction_pinNumber	= 22;
	private GpioPinDigitalOutput direction_pin 	= null;
	private int 				pwm_pinNumber	= 26;
	/**
	 * Provisioned only in software mode; in hardware mode the same number is driven through
	 * wiringPi Gpio calls instead.
	 */
	private GpioPinDigitalOutput pwm_pin 	= null;	//pulse output driven by the pwm thread
	private PWMThread			pwmThread		= null;
	/**
	 * True selects wiringPi hardware PWM; false selects the PWMThread software pulses.
	 */
	private boolean				defaultPWMMode	= true;
	/**
	 * Base PWM clock in Hz; the search in setPWM divides it by a clock divisor below CLOCK_RANGE
	 * and a range below or equal to PWM_RANGE.
	 */
	private double				PWM_CLOCK		= 19200000.0;
	private int					PWM_RANGE		= 1024;
	private int					CLOCK_RANGE		= 4096;
	
	private Log					logger			= new Log();
	
	/**
	 * @param args optional host name or address of the OPC UA server and client, default 192.168.0.151
	 */
	public static void main( String args[] ) {
		// The first argument, if present, replaces the default host for both the server and the
		// client URL.
		EinAchserKgtMiniControlServer server = new EinAchserKgtMiniControlServer(args.length > 0 ? args[0] : "192.168.0.151");
		server.run();
	}
	
	/**
	 * Sets up in a fixed order: server, namespace, start, client, variables, GPIOs, observers,
	 * link thread; an exception anywhere is only printed.
	 */
	public EinAchserKgtMiniControlServer(String hostName){
		
		try {
			
			uaServer = new MyOpcUaServer(hostName);
			//create namespace in UA Server via xml File
			uaServer.setNamespace(xmlFilePath);
			
			//start UA Server
			uaServer.start(false);
			// If the server did not start or the client cannot connect, the constructor returns,
			// and the GPIO, observer and link-thread setup is skipped.
			if(!uaServer.isHasStarted()) return;
			
			//start UA Client and connect to server at port 12686
			uaClient = new MyOpcUaClient("opc.tcp://" + hostName + ":" + MyOpcUaServer.PORT + MyOpcUaServer.PATH);
			if(!uaClient.connect()) return;
			
			// The variables must be registered before the link thread iterates them, and observers
			// must exist before the link thread starts calling setValue.
			initOpcUaVariables();
			initGpios();
			initObservers();
			
			startUaLinkThread();
			
		} catch (Exception e) {	e.printStackTrace(); }
		
	}
	
	/**
	 * Spins on isRunning to keep the main thread busy while the link thread and GPIO listeners do
	 * the work; the shutdown lines run only once isRunning is cleared.
	 */
	public void run(){
		isRunning = true;
		while(isRunning);
		logger.log("Stopping Control Server");
		stopControlServer();
	}

	/**
	 * The channel names registered here are the keys the link thread switches on and the observers
	 * look up with getSubscribedVariableByChannelName, so a renamed channel must change in all
	 * three places.
	 */
	private void initOpcUaVariables() {
		//find out which namespace has been loaded
		int namespaceIndex = uaClient.getNamespaceIndexFromNode("EinAchserKgtMini");
		
		//add opc ua vars
		uaClient.addOpcUaVariable(0,"State"						, namespaceIndex, "EinAchserKgtMini/Controls/State");
		uaClient.addOpcUaVariable(1,"EnableCycleControl"		, namespaceIndex, "EinAchserKgtMini/Controls/EnableCycleControl");
		uaClient.addOpcUaVariable(2,"EnableSpeedControl"		, namespaceIndex, "EinAchserKgtMini/Controls/EnableSpeedControl");
		uaClient.addOpcUaVariable(3,"EnablePositionControl"		, namespaceIndex, "EinAchserKgtMini/Controls/EnablePositionControl");
		uaClient.addOpcUaVariable(4,"LeftLimitSwitch"			, namespaceIndex, "EinAchserKgtMini/Controls/LeftLimitSwitch");
		uaClient.addOpcUaVariable(5,"RightLimitSwitch"			, namespaceIndex, "EinAchserKgtMini/Controls/RightLimitSwitch");
		uaClient.addOpcUaVariable(6,"EmergencyStop" 			, namespaceIndex,"EinAchserKgtMini/Controls/EmergencyStop");
		uaClient.addOpcUaVariable(7,"TargetSpeed_min"			, namespaceIndex, "EinAchserKgtMini/Controls/TargetSpeed_min");
		uaClient.addOpcUaVariable(8,"RelPos_mm"					, namespaceIndex, "EinAchserKgtMini/Controls/RelPos_mm");
		uaClient.addOpcUaVariable(9,"Execute"					, namespaceIndex, "EinAchserKgtMini/Controls/Execute");
		uaClient.addOpcUaVariable(10,"Enable" 					, namespaceIndex,"EinAchserKgtMini/Controls/Enable");
		uaClient.addOpcUaVariable(11,"Direction" 				, namespaceIndex,"EinAchserKgtMini/Controls/Direction");
		uaClient.addOpcUaVariable(12,"Pitch_mm"					, namespaceIndex, "EinAchserKgtMini/FeedAxis/Ball_Screw/Properties/Pitch_mm");
		uaClient.addOpcUaVariable(13,"CycleCount" 				, namespaceIndex, "EinAchserKgtMini/FeedAxis/Data/CycleCount");
		uaClient.addOpcUaVariable(14,"ResetCycleCount" 			, namespaceIndex, "EinAchserKgtMini/Controls/ResetCycleCount");
		uaClient.addOpcUaVariable(15,"CyclePause" 				, namespaceIndex, "EinAchserKgtMini/Controls/CyclePause");
		
	}

	/**
	 * Inputs use pull-down resistors, and each listener stamps the event time before it sets the
	 * observable, so the reaction time logged by the observers covers the observer work.
	 */
	private void initGpios() {
		
		//Setup Inputs
		gpioHandler = GpioFactory.getInstance();
		//Setup Left Limit Switch Input
		leftLimitSwitch_pin = gpioHandler.provisionDigitalInputPin(RaspiPin.getPinByAddress(leftLimitSwitch_pinNumber),
										"LeftLimitSwitch",PinPullResistance.PULL_DOWN);	//using wiringPi
		// On gpioHandler.shutdown the pin is driven LOW and left exported.
		leftLimitSwitch_pin.setShutdownOptions(false,PinState.LOW);
		leftLimitSwitch_pin.addListener(new GpioPinListenerDigital() { @Override
					public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {
						lastLeftLimitSwitchGpioEvent = System.nanoTime();
						leftLimitSwitch.setValue(event.getState() == PinState.HIGH);
					}
				});
		//Setup Right Limit Switch Input
		rightLimitSwitch_pin = gpioHandler.provisionDigitalInputPin(RaspiPin.getPinByAddress(rightLimitSwitch_pinNumber),
										"RightLimitSwitch",PinPullResistance.PULL_DOWN);	//using wiringPi
		rightLimitSwitch_pin.setShutdownOptions(false,PinState.LOW);
		rightLimitSwitch_pin.addListener(new GpioPinListenerDigital() { @Override
					public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {
						lastRightLimitSwitchGpioEvent = System.nanoTime();
						rightLimitSwitch.setValue(event.getState() == PinState.HIGH);
					}
				});
		//Setup Emergency Stop Input
		emergencyStop_pin = gpioHandler.provisionDigitalInputPin(RaspiPin.getPinByAddress(emergencyStop_pinNumber),
										"EmergencyStop",PinPullResistance.PULL_DOWN);	//using wiringPi
		emergencyStop_pin.setShutdownOptions(false,PinState.LOW);
		emergencyStop_pin.addListener(new GpioPinListenerDigital() { @Override
					public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {
						lastEmergencyStopGpioEvent = System.nanoTime();
						// Inverted: a LOW pin reads as emergency stop engaged.
						emergencyStop.setValue(event.getState() != PinState.HIGH);	//Low true
					}
				});
		
		
		//Setup Outputs
		direction_pin = gpioHandler.provisionDigitalOutputPin(RaspiPin.getPinByAddress(direction_pinNumber),
										"Direction",PinState.LOW);	//using wiringPi
		direction_pin.setShutdownOptions(false,PinState.LOW);
		enable_pin = gpioHandler.provisionDigitalOutputPin(RaspiPin.getPinByAddress(enable_pinNumber),
										"Enable",PinState.LOW);	//using wiringPi
		enable_pin.setShutdownOptions(false,PinState.LOW);
		//Setup PWM Pin
		initPWMPin();
	}

	/**
	 * Called again whenever the mode flips. Hardware mode reconfigures wiringPi pin pwm_pinNumber.
	 * Software mode releases the pin provisioned before, provisions it through Pi4J again and
	 * creates a new PWMThread.
	 */
	private void initPWMPin() {
		// Hardware mode puts the pin in mark-space PWM mode, where the output frequency is
		// clock/divisor/range and the duty is the written value divided by the range.
		if(defaultPWMMode){
			Gpio.pinMode(pwm_pinNumber,Gpio.PWM_OUTPUT);
			Gpio.pwmSetMode(Gpio.PWM_MODE_MS);
		} else {
			// The existing Pi4J pin is released first, because provisioning the same pin again
			// fails while it is still provisioned.
			if (pwm_pin != null) gpioHandler.unprovisionPin(pwm_pin);
			pwm_pin = gpioHandler.provisionDigitalOutputPin(RaspiPin.getPinByAddress(pwm_pinNumber),
					"Pulse",PinState.LOW);	//using wiringPi
			pwm_pin.setShutdownOptions(false,PinState.LOW);
			// A fresh PWMThread with zero frequency, duty and steps; setPWM loads the real
			// parameters before it starts the thread.
			pwmThread = new PWMThread(this);
		}
	}
	
	/**
	 * Every observer logs the new value and dumps all IO states; the ones with logic react only to
	 * the value they watch.
	 */
	private void initObservers(){
		
		enableCycleControl.addObserver(new ObjectObserver("EnableCycleControl") { @Override
				public void update(Observable obs, Object obj) {
					logger.log(getName()+" --> "+obj.toString());
					printIOStates();
					// Comparing with autoboxed true requires the value to be a Boolean; any other
					// type never matches.
					if(obj.equals(true)){
						enableSpeedControl.setValue(false);
						enablePositionControl.setValue(false);
						uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("EnablePositionControl"),false);
						uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("EnableSpeedControl"),false);
						// setPWM(0,0,0) sets state to "IN_CONTROL" in both PWM modes, so the next
						// line overwrites it according to Enable.
						setPWM(0,0,0);	//turn off
						if(enable.getValue().equals(true))	state.setValue("IN_CONTROL");
						else								state.setValue("DISABLED");
					}
				}});

		enableSpeedControl.addObserver(new ObjectObserver("EnableSpeedControl") { @Override
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());
						printIOStates();
						if(obj.equals(true)){
							enableCycleControl.setValue(false);
							enablePositionControl.setValue(false);
							uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("EnableCycleControl"),false);
							uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("EnablePositionControl"),false);
							//trigger new pwm config
							defaultPWMMode = true;
							initPWMPin();
							setPWM(0,0,0);	//turn off
							if(enable.getValue().equals(true))	state.setValue("IN_CONTROL");
							else								state.setValue("DISABLED");
						}
					}});
		
		enablePositionControl.addObserver(new ObjectObserver("EnablePositionControl") { @Override
			public void update(Observable obs, Object obj) {
				logger.log(getName()+" --> "+obj.toString());
				printIOStates();
				if(obj.equals(true)){
					enableCycleControl.setValue(false);
					enableSpeedControl.setValue(false);
					uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("EnableCycleControl"),false);
					uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("EnableSpeedControl"),false);
					//trigger new pwm config
					defaultPWMMode = false;
					initPWMPin();
					setPWM(0,0,0);	//turn off
					if(enable.getValue().equals(true))	state.setValue("IN_CONTROL");
					else								state.setValue("DISABLED");
				}
				}});
		
		leftLimitSwitch.addObserver(new ObjectObserver("LeftLimitSwitch") { @Override
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());
						printIOStates();
						// At a limit hit, speed and position modes stop the pulses and cancel
						// Execute but keep Enable. Cycle mode disables the drive, reverses the
						// direction, pauses and counts half a cycle. With no mode active the drive
						// is disabled.
						if(obj.equals(true)){
							if(enableSpeedControl.getValue().equals(true) ||
									enablePositionControl.getValue().equals(true)){
								setPWM(0,0,0);	//turn off pwm
								logger.log(Log.Level.APPEND,"LEFTLIMITSWITCH-->REACTION TIME:"+(System.nanoTime()-lastLeftLimitSwitchGpioEvent)+" [ns]");
								execute.setValue(false);
								// Writing false to OPC UA as well keeps the next link-thread read
								// from restoring Execute to true.
								uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Execute"),false);
								if(enable.getValue().equals(true))	state.setValue("IN_CONTROL");
								else								state.setValue("DISABLED");
							}
							else if(enableCycleControl.getValue().equals(true)){
								
								// Clearing Enable triggers the Enable observer, which drives the
								// enable pin LOW and stops the pulses.
								enable.setValue(false);
								uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Enable"),false);
								direction.setValue(true);
								// The sleep blocks the thread that set the switch value, here the
								// Pi4J listener thread, for the whole pause.
								if((Double) cyclePause.getValue() > 0)	TimeUtility.sleep(((Double) cyclePause.getValue()).longValue());
								cycleCount.setValue((Double) cycleCount.getValue()+0.5);
								
							}
							else{
								enable.setValue(false);
								logger.log(Log.Level.APPEND,"LEFTLIMITSWITCH-->REACTION TIME:"+(System.nanoTime()-lastLeftLimitSwitchGpioEvent)+" [ns]");
								execute.setValue(false);
								uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Enable"),false);
								uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Execute"),false);
								setPWM(0,0,0);	//turn off pwm
							}

						}
					}});
		
		rightLimitSwitch.addObserver(new ObjectObserver("RightLimitSwitch") { @Override 
								public void update(Observable obs, Object obj) {
									logger.log(getName()+" --> "+obj.toString());
									printIOStates();
									if(obj.equals(true)){
										if(enableSpeedControl.getValue().equals(true) ||
												enablePositionControl.getValue().equals(true)){
											setPWM(0,0,0);	//turn off pwm
											logger.log(Log.Level.APPEND,"RIGHTLIMITSWITCH-->REACTION TIME:"+(System.nanoTime()-lastRightLimitSwitchGpioEvent)+" [ns]");
											execute.setValue(false);
											uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Execute"),false);
											if(enable.getValue().equals(true))	state.setValue("IN_CONTROL");
											else								state.setValue("DISABLED");
										}
										else if(enableCycleControl.getValue().equals(true)){
											enable.setValue(false);
											uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Enable"),false);
											// The direction is the opposite of the left-limit
											// branch, so the axis reverses at each end in cycle
											// mode.
											direction.setValue(false);
											if((Double) cyclePause.getValue() > 0)	TimeUtility.sleep(((Double) cyclePause.getValue()).longValue());
											cycleCount.setValue((Double) cycleCount.getValue()+0.5);
										}
										else{
											enable.setValue(false);
											logger.log(Log.Level.APPEND,"RIGHTLIMITSWITCH-->REACTION TIME:"+(System.nanoTime()-lastRightLimitSwitchGpioEvent)+" [ns]");
											execute.setValue(false);
											uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Enable"),false);
											uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Execute"),false);
											setPWM(0,0,0);	//turn off pwm
										}

									}
								}});
		
		emergencyStop.addObserver(new ObjectObserver("EmergencyStop") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());
						printIOStates();
						// Disables the drive and cancels Execute in both the fields and OPC UA,
						// stops the pulses and resets the direction to false; the Enable observer
						// then refuses re-enabling while this stays true.
						if(obj.equals(true)){
							enable.setValue(false);
							logger.log(Log.Level.APPEND,"EMERGENCYSTOP-->REACTION TIME:"+(System.nanoTime()-lastEmergencyStopGpioEvent)+" [ns]");
							execute.setValue(false);
							uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Enable"),false);
							uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Execute"),false);
							setPWM(0,0,0);	//turn off pwm
							direction.setValue(false);
						}
			}});
		
		targetSpeed_min.addObserver(new ObjectObserver("TargetSpeed_min") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());
						printIOStates();
					}});
		
		pwm.addObserver(new ObjectObserver("PWM") { @Override 
								public void update(Observable obs, Object obj) {
									logger.log(getName()+" --> "+obj.toString());
									printIOStates();
								}});
		
		relPos_mm.addObserver(new ObjectObserver("RelPos_mm") { @Override 
			public void update(Observable obs, Object obj) {
				logger.log(getName()+" --> "+obj.toString());
				printIOStates();
		}});
		
		execute.addObserver(new ObjectObserver("Execute") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());
						printIOStates();
						if(obj.equals(true)){
							// targetSpeed_min is read for the direction sign and for the
							// frequency; cycle mode only logs an error and sets no output.
							double speed = (Double) targetSpeed_min.getValue();
							//cycle control
							if(enableCycleControl.getValue().equals(true) && 
									enable.getValue().equals(true)){
								logger.log(Log.Level.ERROR ,"EnableCycleControl is currently not implemented");
							}
							//speed control
							else if(enableSpeedControl.getValue().equals(true) &&
									enable.getValue().equals(true)){
								//trigger reinit of PWM pin
								if(!defaultPWMMode){
									defaultPWMMode = true;
									initPWMPin();
								}
								//direction from the sign of speed, the pwm uses its magnitude
								direction.setValue(!(speed>0));
								// 50 % duty; the steps argument is ignored in hardware mode. With
								// speed 120 and 400 steps/rev this asks for 800 Hz.
								setPWM(convertSpeedToPWM(speed),0.5,0);
								state.setValue("MOVING");
							}
							//position control
							else if(enablePositionControl.getValue().equals(true) &&
								enable.getValue().equals(true)){
								//trigger reinit of PWM pin
								if(defaultPWMMode){
									defaultPWMMode = false;
									initPWMPin();
								}
								double relPos		= (Double) relPos_mm.getValue();
								double pitch		= (Double) pitch_mm.getValue();
								int stepRes			= (Integer) stepResolution.getValue();
								// For example, 10 mm with 5 mm pitch and 400 steps/rev gives 800
								// pulses. The int cast truncates toward zero, and pitch 0 gives an
								// infinite quotient that saturates to Integer.MAX_VALUE or
								// MIN_VALUE, or NaN that becomes 0.
								int steps	= (int) (relPos / pitch * ((double)stepRes));
								//direction from the sign of speed, the pwm uses its magnitude
								direction.setValue(!(speed>0));
								setPWM(convertSpeedToPWM(speed),0.5,steps);
								state.setValue("MOVING");
							}

						}
				}});
		
		enable.addObserver(new ObjectObserver("Enable") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());
						printIOStates();
						// The pin follows Enable, unless the emergency stop is engaged. Disabling
						// also stops the pulse output before the state becomes DISABLED.
						if(obj.equals(true) && emergencyStop.getValue().equals(true)){
							enable.setValue(false);
							uaClient.writeBoolean(uaClient.getSubscribedVariableByChannelName("Enable"),false);
							return;
						}
						// Unboxes the Boolean value; the enable output pin always mirrors the
						// field after this point.
						enable_pin.setState((boolean) obj);
						if(obj.equals(true))	state.setValue("ENABLED");
						else	{
							setPWM(0,0,0);	//turn off pwm
							state.setValue("DISABLED");
						}
				}});
		
		direction.addObserver(new ObjectObserver("Direction") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());
						printIOStates();
						// The direction pin mirrors the field, whether the change came from OPC
						// UA, a limit switch or the Execute logic.
						direction_pin.setState((boolean) obj);
				}});
		
		cyclePause.addObserver(new ObjectObserver("CyclePause") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());			
						printIOStates();
				}});
		
		state.addObserver(new ObjectObserver("State") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());			
						printIOStates();
				}});
		
		resetCycleCount.addObserver(new ObjectObserver("ResetCycleCount") { @Override 
					public void update(Observable obs, Object obj) {
						logger.log(getName()+" --> "+obj.toString());			
						printIOStates();
						// Only sets the count to zero; the reset flag itself is left as read from
						// OPC UA.
						if(obj.equals(true))	cycleCount.setValue(0.0);
				}});
		
	}//end init Observers
	
	/**
	 * Converts revolutions per minute into steps per second: |speed| / 60 * resolution. For
	 * example, -90 rpm at 400 steps/rev gives 1.5 * 400 = 600 Hz.
	 */
	private double convertSpeedToPWM(double speed) {
		int res = (Integer) stepResolution.getValue();
		speed = Math.abs(speed);
		speed /= 60;	//calculate steps per second
		return speed * (double) res;
	}

	/**
	 * set the pwm to the given frequency with given duty 
	 * @param fPWM in Hertz 
	 * @param duty in % (between 0..1(0..100%))
	 * @param steps (how many pulses the pwm thread outputs at fPWM frequency, not used in default pwm mode)
	 */
	private void setPWM(double fPWM, double duty, int steps) {

		// In software mode, fPWM 0 also stops a running PWMThread.
		if(defaultPWMMode){
			//Mark space mode
			if(fPWM != 0){
				// The search tries PWM ranges 2 to 1024. For each, the divisor is clock / fPWM /
				// range, and it is kept only if strictly between 1 and CLOCK_RANGE. The frequency
				// difference is computed from the unrounded divisor, so it is zero up to rounding,
				// and the strict comparison keeps essentially the first range that fits. For 800
				// Hz, ranges 2 to 5 give divisors 12000 to 4800, which are too large. Range 6
				// gives 4000, so the result is clock 4000, range 6 and duty 3.
				double fClock = PWM_CLOCK, minDiffFreq=fClock, thisFreq=0.0, thisMinDiffFreq=fClock,
						thisPWMRange=0.0, thisClockRange=0.0, resFreq=0.0;
				int resClockRange=0, resPWMRange=0;
				//find best combination for clock divisor and pwm range
				// Ranges start at 2, so the duty can be expressed by at least one count.
				for(int i=1; i<PWM_RANGE; i++){
					thisPWMRange = i+1;
					thisClockRange = fClock / fPWM / thisPWMRange;
					if(thisClockRange > 1 && thisClockRange < CLOCK_RANGE){
						thisFreq = (fClock / thisClockRange) / thisPWMRange;
						thisMinDiffFreq = fPWM - thisFreq;	//resulting difference
						if(thisMinDiffFreq < minDiffFreq){
							minDiffFreq = thisMinDiffFreq;
							resClockRange = (int) thisClockRange;
							resPWMRange	= (int) thisPWMRange;
							resFreq		= (fClock / thisClockRange) /  thisPWMRange;
						}
					}//end if
				}//end for
				// No range fits when fPWM is above about 9.6 MHz (divisor at most 1 for range 2)
				// or below about 4.58 Hz (divisor at least 4096 for range 1024); the output is
				// then held at duty 0.
				if(resFreq == 0.0){
					logger.log(Log.Level.ERROR,"PWM frequency "+fPWM+" [Hz] cannot be set");
					logger.log(Log.Level.APPEND,"setting pwm output Duty=0 instead");
					Gpio.pwmWrite(pwm_pinNumber,0);
					pwm.setValue(0);
				} else {	//write Values to pwm
					// The divisor is truncated to int here, while resFreq was computed from the
					// unrounded value.
					Gpio.pwmSetClock(resClockRange);
					Gpio.pwmSetRange(resPWMRange);
					// The duty fraction is scaled to counts of the chosen range and truncated; for
					// example, 0.5 of range 6 gives 3.
					int resDuty = (int) (resPWMRange * duty);
					Gpio.pwmWrite(pwm_pinNumber,resDuty);
					pwm.setValue(resFreq);
				}
			}
			//turn off pwm
			else {
				Gpio.pwmWrite(pwm_pinNumber,0);
				pwm.setValue(0);
				state.setValue("IN_CONTROL");
			}
		}
		
		else{
			// Clearing the flag makes the running pulse loop exit at its next period boundary
			// rather than at once.
			if(fPWM == 0){
				pwmThread.isRunning = false;
				pwm.setValue(0);
				state.setValue("IN_CONTROL");
			} else if(!pwmThread.isRunning) {
				// The parameters are stored before a new thread is started, and the new thread
				// reads them once when it begins. A call while pulses run is ignored.
				pwmThread.changePWM(fPWM, duty, steps);
				pwm.setValue(fPWM);
				pwmThread.startThread();
			}
		}
	}
	
	/**
	 * Builds one multi-line block with a timestamp and every observable, plus the duration of the
	 * last link pass, and logs it with APPEND level.
	 */
	private void printIOStates(){
		logger.log(Log.Level.APPEND,"");
		String stateStr	="-------------------------------------------------------------------";
		stateStr	+="\n\t"+TimeUtility.getCurrentDateTimeString();
		stateStr	+="\n\t"+"IO States:";
		stateStr	+="\n\t"+"EnableSpeedControl\t=\t"+enableSpeedControl.toString();
		stateStr	+="\n\t"+"EnablePositionControl\t=\t"+enablePositionControl.toString();
		stateStr	+="\n\t"+"EnableCycleControl\t=\t"+enableCycleControl.toString();
		stateStr	+="\n\t"+"CyclePause\t\t=\t"+cyclePause.toString();
		stateStr	+="\n\t"+"Execute\t\t\t=\t"+execute.toString();
		stateStr	+="\n\t"+"Enable\t\t\t=\t"+enable.toString();
		stateStr	+="\n\t"+"Direction\t\t=\t"+direction.toString();
		stateStr	+="\n\t"+"LeftLimitSwitch\t\t=\t"+leftLimitSwitch.toString();
		stateStr	+="\n\t"+"RightLimitSwitch\t=\t"+rightLimitSwitch.toString();
		stateStr	+="\n\t"+"EmergencyStop\t\t=\t"+emergencyStop.toString();
		stateStr	+="\n\t"+"TargetSpeed_min\t\t=\t"+targetSpeed_min.toString();
		stateStr	+="\n\t"+"PWM\t\t\t=\t"+pwm.toString();
		stateStr	+="\n\t"+"StepResolution\t\t=\t"+stepResolution.toString();
		stateStr	+="\n\t"+"RelPos_mm\t\t=\t"+relPos_mm.toString();
		stateStr	+="\n\t"+"Pitch_mm\t\t=\t"+pitch_mm.toString();
		stateStr	+="\n\t"+"CycleCount\t\t=\t"+cycleCount.toString();
		stateStr	+="\n\n\t"+"OPC_CYCLE_TIME [ns]\t=\t"+uaLinkThread.getOpcCycleTime();
		stateStr	+="\n\t"+"-------------------------------------------------------------------\n\n";
		logger.log(Log.Level.APPEND,stateStr);
	}

	public void stopControlServer(){
		// Shutting down the Pi4J controller applies each pin's shutdown options, which drive all
		// provisioned pins LOW.
		gpioHandler.shutdown();
	}
	
	public void startUaLinkThread(){
		// Creating the thread object stores it in uaLinkThread through its constructor before the
		// loop starts.
		UaLinkThread uaThread = new UaLinkThread(this);
		uaThread.startThread();
	}

	public UaLinkThread getUaLinkThread() {
		return uaLinkThread;
	}
	
	public Log getLogger(){
		return logger;
	}
	
	/**
	 * Runs the OPC UA exchange loop on its own thread; observers fired by its setValue calls run
	 * on this thread too.
	 */
	private class UaLinkThread implements Runnable{

		private EinAchserKgtMiniControlServer	controlServer	= null;
		private String		name					= "UaLinkThread";
		private boolean						isRunning		= false;
		private long						opcCycleTime	= 0;
		
		public UaLinkThread(EinAchserKgtMiniControlServer controlServer) {
			this.controlServer 		= controlServer;
			// Registers itself with the server so that printIOStates and getUaLinkThread can reach
			// this instance.
			this.controlServer.uaLinkThread	= this;
		}
		
		public void startThread(){
			Thread thread = new Thread(this,name);
			// The flag is set before start so the loop condition is already true when run begins.
			isRunning = true;
			thread.start();
		}

		@Override
		public void run() {
			controlServer.logger.log("UA Link Thread has started");
			// The passes run back to back with no pause between them.
			while(isRunning){
				long start = System.nanoTime();
				// Each pass visits every subscribed variable. Commands are read from OPC UA into
				// the fields, and status values are written from the fields to OPC UA; channels
				// matching no case are skipped.
				for(OpcUaVariable opcUaVar : controlServer.uaClient.getSubscribedVariables()){
					switch (opcUaVar.getChannelName()) {
						case "State":	{
										controlServer.uaClient.writeString(opcUaVar,(String) controlServer.state.getValue());
										break;
										}
						case "EnableCycleControl": {
										boolean bool = controlServer.uaClient.readBoolean(opcUaVar);
										controlServer.enableCycleControl.setValue(bool);
										break;
										}
						case "EnableSpeedControl": { controlServer.enableSpeedControl.setValue(controlServer.uaClient.readBoolean(opcUaVar));
										break;
										}
						case "EnablePositionControl":{ controlServer.enablePositionControl.setValue(controlServer.uaClient.readBoolean(opcUaVar));
										break;
										}
						case "LeftLimitSwitch":	{	
										controlServer.uaClient.writeBoolean(opcUaVar,(boolean) controlServer.leftLimitSwitch.getValue());
										break;
										}
						case "RightLimitSwitch":{ controlServer.uaClient.writeBoolean(opcUaVar,(boolean) controlServer.rightLimitSwitch.getValue());
										break;
										}
						case "TargetSpeed_min":	{ controlServer.targetSpeed_min.setValue(controlServer.uaClient.readDouble(opcUaVar));
										break;
										}
						case "RelPos_mm":{ controlServer.relPos_mm.setValue(controlServer.uaClient.readDouble(opcUaVar));
										break;
										}
						case "Pitch_mm":{ controlServer.pitch_mm.setValue(controlServer.uaClient.readDouble(opcUaVar));
										break;
										}
						case "CyclePause":{ controlServer.cyclePause.setValue(controlServer.uaClient.readDouble(opcUaVar));
										break;
										}
						case "EmergencyStop":{ controlServer.uaClient.writeBoolean(opcUaVar,(boolean) controlServer.emergencyStop.getValue());
										break;
										}
						case "Execute":{ controlServer.execute.setValue(controlServer.uaClient.readBoolean(opcUaVar));
										break;
										}
						case "Enable":{ controlServer.enable.setValue(controlServer.uaClient.readBoolean(opcUaVar));
										break;
										}
						case "Direction":{ controlServer.uaClient.writeBoolean(opcUaVar,(boolean) controlServer.direction.getValue());
										break;
										}
						case "CycleCount":{ double cc = (double) controlServer.cycleCount.getValue();
										controlServer.uaClient.writeDouble(opcUaVar,cc);
										break;
										}
						case "ResetCycleCount":{ controlServer.resetCycleCount.setValue(controlServer.uaClient.readBoolean(opcUaVar));
										break;
										}
					}
				}
				// Holds the duration of the last complete pass in nanoseconds; printIOStates
				// reports it.
				opcCycleTime = System.nanoTime() - start;
			}
		}
		
		public long getOpcCycleTime(){	return opcCycleTime; }
		
	}
	
	/**
	 * Produces a fixed number of square-wave pulses on pwm_pin by busy-waiting, then stops itself
	 * and reports the axis as IN_CONTROL.
	 */
	private class PWMThread implements Runnable{

		private EinAchserKgtMiniControlServer controlServer	= null;
		/**
		 * Volatile because setPWM clears it from another thread to stop the pulse loop.
		 */
		private volatile boolean	isRunning	= false;
		private double			fPWM		= 0.0d;
		private double			duty		= 0.0d;
		private int				steps		= 0;
		
		public PWMThread(EinAchserKgtMiniControlServer controlServer){
			this(controlServer, 0, 0, 0);
		}
		
		public PWMThread(EinAchserKgtMiniControlServer controlServer,double fPWM, double duty, int steps) {
			this.controlServer	= controlServer;
			changePWM(fPWM, duty, steps);
		}
		
		/**
		 * Setting the flag before start lets setPWM see the thread as running immediately and
		 * ignore further start requests.
		 */
		public void startThread(){
			Thread t = new Thread(this,"PWM Thread");
			isRunning = true;
			t.start();
		}
		
		/**
		 * Called at the end of run; setPWM(0,0,0) in software mode clears the flag again and sets
		 * the pwm value to 0.
		 */
		public void stopThread(){
			isRunning = false;
			controlServer.state.setValue("IN_CONTROL");
			controlServer.setPWM(0,0,0);
		}
		
		public void changePWM(double fPWM, double duty, int steps){
			this.fPWM	= fPWM;
			this.duty	= duty;
			this.steps	= steps;
		}
		
		@Override
		public void run() {
			controlServer.logger.log("PWM Thread has started");
			// Period in milliseconds from the frequency. At 800 Hz and 0.5 duty it is 1.25 ms with
			// 0.625 ms halves, so the nanosecond loop is used; at 20 Hz the 25 ms halves select
			// the millisecond loop.
			controlServer.state.setValue("MOVING");
			
			//calculate Milliseconds and Nanos for Duty Times
			double dutyTime 	= 1 / fPWM * 1000.0;	//from Hz to Milli Seconds
			double dutyLowTime	= dutyTime * (1-duty);
			double dutyHighTime = dutyTime * duty;
			
			//choose which calculation should be performed to have best results
			if(dutyLowTime < 10 || dutyHighTime < 10){
				controlServer.logger.log("Switching to Nanos Accuracy for PWM Loop --> "
						+"HighTime [ms]: "+dutyHighTime
						+", LowTime [ms]: "+dutyLowTime);
				doNanosLoop2();
			} else {
				controlServer.logger.log("Switching to Millis Accuracy for PWM Loop --> "
						+"HighTime: "+dutyHighTime
						+", LowTime: "+dutyLowTime);
				doMillisLoop2();
			}

			stopThread();


		}
		
		//Nanos accuracy but too much for loop overhead
		private void doNanosLoop(){
			int count=0, nanosOffset=0, nanosHigh, nanosLow;
			nanosHigh	= (int) (1.0 / fPWM *    duty   * 1000000000.0 - nanosOffset);
			if(nanosHigh < 0){
				nanosHigh = 0;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative nanosHigh was calculated");
			}
			nanosLow	= (int) (1.0 / fPWM * (1-duty) * 1000000000.0 - nanosOffset);
			if(nanosLow < 0){
				nanosLow = 0;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative nanosLow was calculated");
			}

			//pwm loop
			while(isRunning){
				controlServer.pwm_pin.setState(true);
				TimeUtility.sleepNanos(nanosHigh);
				controlServer.pwm_pin.setState(false);
				TimeUtility.sleepNanos(nanosLow);
				count++;
				if(count >= steps) break;
			}//end pwm loop
			
		}
		
		//Milliseconds accuracy --> not very precise
		private void doMillisLoop(){
			int count=0;
			long millisOffset=0L, millisHigh, millisLow;
			millisHigh	= (long) (1.0 / fPWM *    duty   * 1000.0 - millisOffset);
			if(millisHigh < 0){
				millisHigh = 0L;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative millisHigh was calculated");
			}
			millisLow	= (long) (1.0 / fPWM * (1-duty) * 1000.0 - millisOffset);
			if(millisLow < 0){
				millisLow = 0L;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative millisLow was calculated");
			}

			//pwm loop
			while(isRunning){
				controlServer.pwm_pin.setState(true);
				TimeUtility.sleep(millisHigh);
				controlServer.pwm_pin.setState(false);
				TimeUtility.sleep(millisLow);
				count++;
				if(count >= steps) break;
			}//end pwm loop
			
		}
		
		//Milliseconds accuracy --> not very precise but ok
		private void doMillisLoop2(){
			int count=0;
			long millisOffset=0L, millisHigh, millisLow;
			long startTime	= System.currentTimeMillis();
			// Half times are truncated to whole milliseconds; for example, 20 Hz at 0.5 duty gives
			// 25 ms high and 25 ms low.
			millisHigh	= (long) (1.0 / fPWM *    duty   * 1000.0 - millisOffset);
			if(millisHigh < 0){
				millisHigh = 0L;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative millisHigh was calculated");
			}
			millisLow	= (long) (1.0 / fPWM * (1-duty) * 1000.0 - millisOffset);
			if(millisLow < 0){
				millisLow = 0L;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative millisLow was calculated");
			}

			//pwm loop
			while(isRunning){
				//high time routine
				startTime	= System.currentTimeMillis();
				controlServer.pwm_pin.setState(true);
				while((System.currentTimeMillis() - startTime) < millisHigh );
				
				//low time routine
				startTime	= System.currentTimeMillis();
				controlServer.pwm_pin.setState(false);
				while((System.currentTimeMillis() - startTime) < millisLow );
				
				count++;
				// Counts full periods; the stop flag is checked only at the start of a period, and
				// steps of 0 or less still give one pulse before the break.
				if(count >= steps) break;
			}//end pwm loop
			
		}
		//Nanos accuracy with nanosHigh and nanosLow times
		private void doNanosLoop2(){
			int count=0, nanosOffset=0, nanosHigh, nanosLow;
			// For example, 800 Hz at 0.5 duty gives 625000 ns high and 625000 ns low; the int cast
			// saturates for halves over about 2.1 s.
			nanosHigh	= (int) (1.0 / fPWM *    duty   * 1000000000.0 - nanosOffset);
			if(nanosHigh < 0){
				nanosHigh = 0;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative nanosHigh was calculated");
			}
			nanosLow	= (int) (1.0 / fPWM * (1-duty) * 1000000000.0 - nanosOffset);
			if(nanosLow < 0){
				nanosLow = 0;
				controlServer.logger.log(Log.Level.ERROR,"PWM signal must be configured wrong,"
						+" as negative nanosLow was calculated");
			}
			
			long startTime	= System.nanoTime();
			//pwm loop
			while(isRunning){
				//high time routine
				startTime	= System.nanoTime();
				// The monotonic nanoTime clock is used for the busy-wait, so wall-clock
				// adjustments do not stretch the pulses.
				controlServer.pwm_pin.setState(true);
				while((System.nanoTime() - startTime) < nanosHigh );
				
				//low time routine
				startTime	= System.nanoTime();
				controlServer.pwm_pin.setState(false);
				while((System.nanoTime() - startTime) < nanosLow );
				
				count++;
				// One pulse is emitted per step before the break; with 800 steps the loop ends
				// after 800 periods unless setPWM clears isRunning first.
				if(count >= steps) break;
			}//end pwm loop
			
			
		}
	
		
	}

}
