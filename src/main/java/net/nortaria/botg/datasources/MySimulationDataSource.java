package net.nortaria.botg.datasources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.observer.ObserverThread;
import net.nortaria.botg.observer.ObserverThreadBuilder;
import net.nortaria.botg.signals.NoisySinus;
import net.nortaria.botg.signals.TimeToValueSource;

/**
 * Provides a simulation data source with single threaded and multiple thread capabilities.
 * 
 * The signal functions can be modified by the subscribe function.
 * 
 *
 */
public class MySimulationDataSource extends MyDataSource {
	private double signalFrequency = 10;
	private double signalAmplitude = 1;
	// frequency and amplitude of each subscription, in the order of their channels
	private List<double[]> subscriptionSignals = new ArrayList<double[]>();

	public MySimulationDataSource(String name) {
		super(100, Accuracy.MILLI_SECONDS, name, true);
	}

	/**
	 * signalFrequency and signalAmplitude are accepted here but not stored, so the fields keep 10
	 * and 1 until addSubscription overwrites them.
	 */
	public MySimulationDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp,
			double signalFrequency, double signalAmplitude) {
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);
	}

	public MySimulationDataSource(MyGatewayConfig config) {
		// Every option key must be present: a missing key gives null, which Integer.parseInt
		// rejects with NumberFormatException.
		this(Integer.parseInt(config.getConfigOptionMap().get("samplingPeriod")),
				Accuracy.convertFromString(config.getConfigOptionMap().get("accuracy")), config.getConfigFor(),
				Boolean.parseBoolean(config.getConfigOptionMap().get("hasSourceTimestamp")),
				Double.parseDouble(config.getConfigOptionMap().get("signalFrequency")),
				Double.parseDouble(config.getConfigOptionMap().get("signalAmplitude")));
	}

	/**
	 * Creates a {@link DataChannel} from the {@link String} definition. The
	 * definition contains the {@link DataChannel} name and the signal function
	 * frequency and amplitude.
	 * 
	 * @param definition String from the {@link MyGatewayConfig} object,
	 * @throws MyDataSourceException if a field is missing.
	 */
	@Override
	public void addSubscription(String definition) throws MyDataSourceInterface.MyDataSourceException {
		// This method creates a Data Channel from the configuration string
		// TODO define correct subsciption string for simulation data source in
		// subscription model config and implement it in the simulation data
		// source
		Map<String, String> definitionMap = MyGatewayConfig.createDefinitionMap(definition);
		String channelName = definitionMap.get("channelName");

		// parse signal function parameters
		try {
			// A missing key makes Double.parseDouble throw NullPointerException, which is turned
			// into MyDataSourceException below. A malformed number throws NumberFormatException
			// instead and is not caught.
			double signalFrequency = Double.parseDouble(definitionMap.get("signalFrequency"));
			double signalAmplitude = Double.parseDouble(definitionMap.get("signalAmplitude"));
			// Fields are only assigned once both values have parsed, so a failed definition leaves
			// the previous signal settings in place.
			this.signalFrequency = signalFrequency;
			this.signalAmplitude = signalAmplitude;
			this.subscriptionSignals.add(new double[] { signalFrequency, signalAmplitude });
		} catch (NullPointerException npe) {
			throw new MyDataSourceException(
					"Subscription Definition '" + definition + "' contains unknown fields, check the configuration");
		}

		// With source timestamps each subscription adds a timestamp channel before its value
		// channel. Two subscriptions produce four channels: ts, a, ts, b.
		if (hasSourceTimestamp) {
			addDataChannel("DataSource Timestamp " + accuracy);
		}

		addDataChannel(channelName);

	}

	@Override
	public void startSubscription() throws MyDataSourceException {
		startSubscription(false);
	}

	@Override
	public void startSubscription(boolean multiThreading) {
		// location is the index of the channel an observer writes first. With a timestamp it also
		// writes location + 1.
		int location = 0;
		int channelsPerSubscription = hasSourceTimestamp ? 2 : 1;
		ObserverThread observerThread;
		if (multiThreading) {
			// for each subscription (timestamp and value channel, or value channel) create an update thread
			for (int i = 0; i < dataChannels.size(); i += channelsPerSubscription) {
				observerThread = ObserverThreadBuilder.createObserverThread(accuracy, samplingPeriod,
						name + " Observer Thread [" + UUID.randomUUID() + "]");
				// Each thread gets one observer, and location advances by the channels of one
				// subscription.
				observerThread.addObserver(new SimulationObserver(this, location));
				location += channelsPerSubscription;
				observerThread.startThread();
				addObserverThread(observerThread);
				logger.log(Log.Level.INFO,"started " + observerThread.getName() + " with " + samplingPeriod + " " + accuracy);

			}
		} else {
			// all channels are in one update thread
			observerThread = ObserverThreadBuilder.createObserverThread(accuracy, samplingPeriod,
					"Simulation Subscriber Thread - " + UUID.randomUUID());
			// one observer per subscription, each writing its own channels
			for (int i = 0; i < dataChannels.size(); i += channelsPerSubscription) {
				observerThread.addObserver(new SimulationObserver(this, location));
				location += channelsPerSubscription;
			}

			observerThread.startThread();
			addObserverThread(observerThread);
			logger.log(Log.Level.INFO,"started " + observerThread.getName() + " with " + samplingPeriod + " " + accuracy);

		}

	}

	private class SimulationObserver extends MyObserver {
		// TODO Add selection for signal producer

		private MySimulationDataSource simSource = null;
		private TimeToValueSource dataFunction = null;
		private int location = 0;
		long currentTime = 0;
		Number currentValue = 0;

		public SimulationObserver(MySimulationDataSource simSource, int location) {
			this.simSource = simSource;
			this.location = location;
			// The signal parameters of this observer's subscription are copied when the observer is
			// built; channels added without a subscription take the source's own parameters.
			int subscription = location / (simSource.hasSourceTimestamp ? 2 : 1);
			double[] signal = subscription < simSource.subscriptionSignals.size() ? simSource.subscriptionSignals.get(subscription)
					: new double[] { simSource.signalFrequency, simSource.signalAmplitude };
			dataFunction = new NoisySinus(signal[1], 0, signal[0], 0);
		}

		@Override
		public void update() {

			// INSTANT uses the same nanoTime clock as NANO_SECONDS. Any other accuracy leaves
			// currentTime and currentValue at their previous values, 0 on the first update.
			switch (simSource.accuracy) {
			case NANO_SECONDS:
				currentTime = System.nanoTime();
				currentValue = dataFunction.value(currentTime);

				break;
			case MILLI_SECONDS:
				currentTime = System.currentTimeMillis();
				currentValue = dataFunction.value(currentTime);
				break;

			case INSTANT:
				currentTime = System.nanoTime();
				currentValue = dataFunction.value(currentTime);
				break;
			default:
				break;
			}

			// The timestamp must go to the channel just before the value, matching the order in
			// which addSubscription adds them.
			if (simSource.hasSourceTimestamp) {
				simSource.getDataChannels().get(location).setValue(currentTime);
				simSource.getDataChannels().get(location + 1).setValue(currentValue);
			} else {
				simSource.getDataChannels().get(location).setValue(currentValue);
			}
		}
	}

	@Override
	public boolean connect() {
		// technically there is nothing to connect to, always connected
		return true;
	}

	@Override
	public boolean disconnect() {
		// nothing to close so always true
		logger.log(getClass().getName() + "'" + name + "'" + "is being disconnected");
		return true;
	}

	@Override
	public boolean isConnected() {
		// technically there is nothing to connect to, always connected
		return true;
	}
}
