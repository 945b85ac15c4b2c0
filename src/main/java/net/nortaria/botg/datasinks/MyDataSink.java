/*
 * Abstract base for sinks that hold publishing settings for one data source. The source is given
 * either as a name or as an object reference, depending on the constructor. Each
 * startPublishingThread call builds one ObserverThread from the current accuracy and
 * samplingPeriod, attaches observers, starts it and records it in observerThreads. stopPublishing
 * later stops every recorded thread. Subclasses supply the connect and publish parts of
 * MyDataSinkInterface.
 */
package net.nortaria.botg.datasinks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.observer.ObserverThread;
import net.nortaria.botg.observer.ObserverThreadBuilder;

/**
 * A <code>MyDataSink</code> sends data of a {@link MyDataSource} to an
 * up stream receiver.
 */
public abstract class MyDataSink implements MyDataSinkInterface {
	protected String name = "";
	protected String dataSourceName = "";
	/**
	 * Stays null when the name-based constructor is used, until setDataSource or setDataSampler
	 * assigns it.
	 */
	protected MyDataSource dataSource = null;
	/**
	 * Every thread started by either startPublishingThread overload. Nothing here removes an
	 * entry, so stopped threads remain in the list and in the toString count.
	 */
	protected List<ObserverThread> observerThreads = new ArrayList<ObserverThread>();
	/**
	 * Read together with accuracy. It is copied into each ObserverThread only when that thread is
	 * created.
	 */
	protected int samplingPeriod = 0;
	protected Accuracy accuracy = Accuracy.UNDEFINED;
	protected boolean hasSourceTimestamp = false;
	protected boolean hasSampleTimestamp = false;
	protected boolean hasSinkTimestamp = false;
	protected boolean acquireDataChannelsAfterPublishing = false;
	protected Log logger = new Log();

	/**
	 * Constructor with name of {@link MyDataSource} instead of {@link MyDataSource}-Object reference.
	 * 
	 * @param dataSourceName name of {@link MyDataSource}
	 * @param samplingPeriod sampling period {@link ObserverThread} 
	 * @param accuracy accuracy of {@link ObserverThread}
	 * @param name name of {@link MyDataSink}
	 * @param hasSourceTimestamp 
	 * @param hasSampleTimestamp
	 * @param hasSinkTimestamp
	 * @param acquireDataChannelsAfterPublishing
	 */
	public MyDataSink(String dataSourceName, int samplingPeriod, Accuracy accuracy,
			String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp,
			boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing) {
		// Only the name is kept; dataSource stays null.
		this.dataSourceName = dataSourceName;
		this.name = name;
		this.samplingPeriod = samplingPeriod;
		this.accuracy = accuracy;
		this.hasSourceTimestamp = hasSourceTimestamp;
		this.hasSampleTimestamp = hasSampleTimestamp;
		this.hasSinkTimestamp = hasSinkTimestamp;
		this.acquireDataChannelsAfterPublishing = acquireDataChannelsAfterPublishing;
	}

	public MyDataSink(MyDataSource dataSource, int samplingPeriod, Accuracy accuracy,
			String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp,
			boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing) {
		// dataSourceName stays empty, so toString reports this source's own name instead.
		this.dataSource = dataSource;		
		this.name = name;
		this.samplingPeriod = samplingPeriod;
		this.accuracy = accuracy;
		this.hasSourceTimestamp = hasSourceTimestamp;
		this.hasSampleTimestamp = hasSampleTimestamp;
		this.hasSinkTimestamp = hasSinkTimestamp;
		this.acquireDataChannelsAfterPublishing = acquireDataChannelsAfterPublishing;
	}
	
	
	@Override
	public void stopPublishing() {
		// The list is not cleared, so a repeated call reaches the same threads again.
		for (ObserverThread observerThread : observerThreads) {
			observerThread.stopThread();
		}
	}

	public void startPublishingThread(MyObserver observer) {
		// The thread name is the sink name, "ObserverThread" and a random UUID. For a sink "s1"
		// this gives "s1ObserverThread [<uuid>]", so threads of the same sink get distinct names.
		ObserverThread observerThread = ObserverThreadBuilder.createObserverThread(
				accuracy, samplingPeriod, 
				name + ObserverThread.class.getSimpleName() + " ["+UUID.randomUUID()+"]");
		observerThread.addObserver(observer);
		observerThread.startThread();
		// Recorded so that stopPublishing can reach this thread later.
		observerThreads.add(observerThread);
		logger.log(Log.Level.INFO, "started " + observerThread.getName() + " with "
				+ samplingPeriod + " " + accuracy);
	}

	/**
	 * Same as the single-observer overload, but all listed observers share one thread; an empty
	 * list still starts a thread with no observers.
	 */
	public void startPublishingThread(List<MyObserver> observerList) {
		ObserverThread observerThread = ObserverThreadBuilder.createObserverThread(
				accuracy, samplingPeriod, 
				name + ObserverThread.class.getSimpleName() + " ["+UUID.randomUUID()+"]");
		for (MyObserver observer : observerList) {
			observerThread.addObserver(observer);
		}		
		observerThread.startThread();
		observerThreads.add(observerThread);
		logger.log(Log.Level.INFO, "started " + observerThread.getName() + " with "
				+ samplingPeriod + " " + accuracy);
	}

	/**
	 * Empty body: the subscription is ignored.
	 */
	public void addSubscription(String definition, MyGateway gateway) {
		// not implemented
	}

	public MyDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(MyDataSource dataSource) {
		this.dataSource = dataSource;
	}

	
	/**
	 * Same as {@link #setDataSource(MyDataSource)}.
	 * 
	 * @param dataSource
	 */
	public void setDataSampler(final MyDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public String getName() {
		return name;
	}

	public int getSamplingPeriod() {
		return samplingPeriod;
	}

	/**
	 * Affects only threads created after this call, because the value is passed to the builder at
	 * creation time.
	 */
	public void setSamplingPeriod(int samplingPeriod) {
		this.samplingPeriod = samplingPeriod;
	}

	public Accuracy getAccuracy() {
		return accuracy;
	}

	/**
	 * Like setSamplingPeriod, this only reaches threads started afterwards.
	 */
	public void setAccuracy(Accuracy accuracy) {
		this.accuracy = accuracy;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}
	
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}	
	
	@Override
	public String toString() {
		String s =  "";
		s+=this.getClass().getName()+" '"+name+"' with\n";
		s+="\tsamplingPeriod "+accuracy+": "+samplingPeriod+"\n";
		s+="\thasSourceTimestamp="+hasSourceTimestamp+"\n";
		s+="\thasSampleTimestamp="+hasSampleTimestamp+"\n";
		s+="\thasSinkTimestamp="+hasSinkTimestamp+"\n";
		s+="\tacquireDataChannelsAfterPublishing="+acquireDataChannelsAfterPublishing+"\n";		
		// A present source reference takes priority; otherwise the stored name is printed.
		if (dataSource != null) s+="\t"+dataSource.getClass().getSimpleName()+": "+dataSource.getName()+"\n";
		else s+="\tdataSourceName: "+dataSourceName+"\n";
		// Prints the list's class name and how many threads were ever started.
		s+="\t"+observerThreads.getClass().getSimpleName()+": "+observerThreads.size()+"\n";		
		return s;
	}
}
