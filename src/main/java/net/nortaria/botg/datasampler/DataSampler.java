package net.nortaria.botg.datasampler;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.DataChannelBuffer;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.observer.MyObserver;

/**
 * Samples values of data channels taken from other data sources into one buffer per channel. The
 * data channel list of this sampler can hold a sample timestamp channel at index 0.
 */
public class DataSampler extends MyDataSource {
	
	private boolean acquireDataChannelsAfterSubscription = false;
	
	private boolean hasSampleTimestamp = false;		// true to add an additional data to the values, if is set then accuracy of timestamp needs to be set in constructor
	
	private int maxBufferSize = -1;
	
	private Map<String,DataChannelBuffer> buffers = new HashMap<String,DataChannelBuffer>();	// data buffers
	
	/**
	 * Creates a new DataSampler.
	 * 
	 * @param name
	 */
	public DataSampler(String name) {
		// Defaults are a period of 100 at millisecond accuracy with no source timestamp, so no
		// sample timestamp channel is added and maxBufferSize stays -1.
		super(100, Accuracy.MILLI_SECONDS, name, false);
	}

	/**
	 * Creates a new DataSampler.
	 * 
	 * @param samplingPeriod		the sampling period in accuracy [e.g. 1.000 = 1s]
	 * @param accuracy				the accuracy of the sampling period (e.g. MILLI_SECONDS results in 1000ms for 1s, NANO_SECONDS results in 1000000000ns for 1s)
	 * @param name					the name of this DataSampler
	 * @param hasSourceTimestamp	sampling period defined by source
	 * @param hasSampleTimestamp	if true, then a timestamp is added to sampled data
	 * @param acquireDataChannelsAfterSubscription	if true, then the data channels are aquired after the subscription is initialized; if false, the data channels are aquired when subscription is added
	 * @param maxBufferSize			the maximum size of the buffers
	 */
	public DataSampler(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean acquireDataChannelsAfterSubscription, int maxBufferSize) {
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);
		this.hasSampleTimestamp = hasSampleTimestamp;
		this.acquireDataChannelsAfterSubscription = acquireDataChannelsAfterSubscription;
		this.maxBufferSize = maxBufferSize;
		
		// The timestamp channel must be added before any subscription adds channels, because the
		// observers write the sample time to dataChannels.get(0).
		if(this.hasSampleTimestamp) {
			this.addDataChannel(new DataChannel("Sample Timestamp "+this.accuracy));
		}
		
	}

	
	@Override
	public boolean connect() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}
	
	@Override
	public boolean disconnect() {
		logger.log(this.getClass().getName()+"'"+this.name+"'"+"is being disconnected");
		return true;
	}
	
	@Override
	public void startSubscription(boolean multiThreading) throws MyDataSourceException {
		// With multi threading every buffer gets its own observer thread; otherwise all observers
		// run in sequence on one thread.
		if(multiThreading) {
			/* assign an observer with buffer to each buffer for multi threading */
			for (Map.Entry<String, DataChannelBuffer> entry : this.buffers.entrySet()) {	
				this.startObserverThread(new BufferObserver(this, entry.getValue()));
			}
			// The timestamp buffer is only created when at least one data buffer exists, and is
			// kept in buffers under the timestamp channel's name.
			if(this.hasSampleTimestamp && this.getNumberOfBuffers() > 0) {	// if samples have a timestamp
				this.addDataChannelBuffer(this.dataChannels.get(0));
				this.startObserverThread(new BufferObserver(this, this.getBufferByName(this.dataChannels.get(0).getName())));
			}
		} else {
			List<MyObserver> observerList = new ArrayList<MyObserver>();
			/* assign an observer with buffer to each buffer for sequential executed observers */
			for (Map.Entry<String, DataChannelBuffer> entry : this.buffers.entrySet()) {		// go through each buffer	
				observerList.add(new BufferObserver(this, entry.getValue()));
			}
			if(this.hasSampleTimestamp && this.getNumberOfBuffers() > 0) {	// if samples have a timestamp
				this.addDataChannelBuffer(this.dataChannels.get(0));
				observerList.add(new BufferObserver(this, this.getBufferByName(this.dataChannels.get(0).getName())));
			}
			this.startObserverThread(observerList);
		}
	}
	
	@Override
	public void startSubscription() throws MyDataSourceException {
		this.startSubscription(false);		// use single thread per sampler per default
	}
	
	/**
	 * The definition must hold a dataSourceName naming a source known to the gateway; an optional
	 * channelName limits the subscription to that one channel.
	 */
	public void addSubscription(String definition, MyGateway gateway) throws MyDataSourceException {	// to keep name consistent with my subscription method definitions in gateway
		Map<String,String> definitionMap = MyGatewayConfig.createDefinitionMap(definition);
		String dataSourceName = null;
		try {
		    	// An unknown key in a Map gives null rather than throwing, so a missing
		    	// dataSourceName reaches the lookup below as null.
		    	dataSourceName = definitionMap.get("dataSourceName");			
		}
		catch (NullPointerException npe){
		    	throw new MyDataSourceException("No dataSourceName was found in subscription definition '"+definition+"', check your config setup.");
		}
		
		MyDataSource dataSource = gateway.getDataSourceByName(dataSourceName);
		if(dataSource == null) {
			throw new MyDataSourceException(MyDataSource.class.getSimpleName()+" ["+dataSourceName+"] was not found in "+gateway.getClass().getName()+"["+gateway.getName()+"]");
		}
		String channelName = definitionMap.get("channelName");

		/* check if there is a specified DataChannel or all are taken */
		if(channelName != null) {
			if(dataSource.getDataChannelByName(channelName) == null) {
				throw new MyDataSourceException(DataChannel.class.getSimpleName()+" ["+channelName+"] was not found in "+dataSource.getClass().getName()+"["+dataSource.getName()+"]");
			}
			this.addDataChannel(dataSource.getDataChannelByName(channelName));
		}
		else {		// include all data channels from specified data source
			addDataChannels(dataSource);
		}		
	}

	@Override
	public void addSubscription(String definition) throws MyDataSourceException {		// list of MyDataSources is wanted here
		throw new MyDataSourceException("method is not implemented for "+this.getClass().getName()+", use addSubscription(String definition, List<MyDataSource> dataSources) instead");
	}

	/**
	 * Buffers are keyed by channel name, so a second channel with the same name replaces the
	 * earlier buffer.
	 */
	public void addDataChannelBuffer(DataChannel dataChannel) {
		this.buffers.put(
				dataChannel.getName(), 
				new DataChannelBuffer(this.maxBufferSize, true, dataChannel)		// add data channel to buffer
				);	
	}

	public void addDataChannels(List<MyDataSource> dataSources) {
		for (MyDataSource dataSource : dataSources) {
			this.addDataChannels(dataSource);	// add data channels from data source
		}
	}

	public DataChannelBuffer getBufferByName(String bufferName) {
		return this.buffers.get(bufferName);
	}
	
	public Map<String,DataChannelBuffer> getBuffers() {
		return this.buffers;
	}
	
	/** Gives buffer data as one flat array, array elements are flattened in buffer order
	 *  e.g.: x, y, x, y ...
	 *  
	 * @param bufferName
	 * @return
	 */
	public Object[] getBufferData(String bufferName) {
		Object[] bufferData = null;
		Buffer<?> buffer = this.getBufferByName(bufferName);
		// Only the first element decides the layout, so every element is assumed to have the same
		// array type and length as it.
		Object firstElement = buffer.peek();
		int numOfBufferElems = buffer.getNumOfElements();
		
		int totalSize = 0;
		if ((firstElement instanceof int[]) || (firstElement instanceof double[])) {
			int elemLength = Array.getLength(firstElement);	// primitive arrays are read via reflection
			totalSize = numOfBufferElems * elemLength;
			bufferData = new Object[totalSize];

			int c = -1;
			for(int i=0; i < numOfBufferElems; i++) {
				Object bufferElem = buffer.pull();
				// The inner length is read per element while the total size comes from the first
				// element, so a longer later element would overrun the result array.
				for(int j=0; j < Array.getLength(bufferElem); j++) {
					c++;
					bufferData[c] = Array.get(bufferElem, j);
				}
			}
		}
		else {
			// Non array elements, including null from an empty buffer, take one slot each.
			totalSize = numOfBufferElems;
			bufferData = new Object[totalSize];
			for(int i=0; i < numOfBufferElems; i++) {
				bufferData[i] = buffer.pull();
			}
		}
		return bufferData;
	}
	
	public int getNumberOfBuffers() {
		return this.buffers.size();
	}
		
	@Override
	public String toString() { 
		String s = super.toString();
		s += "\tbuffers: "+this.getNumberOfBuffers()+"\n";
		
		return s;
	}

	public boolean isAcquireDataChannelsAfterSubscription() {
		return acquireDataChannelsAfterSubscription;
	}
	
	/**
	 * Observer that stores the current value of one channel into its buffer on every trigger,
	 * refreshing the sample timestamp first.
	 */
	public class BufferObserver extends MyObserver {
		private DataSampler dataSampler = null;		// needed to get configuration for used Accuracy
		private DataChannelBuffer buffer = null;	// buffer used for this observer
		
		public BufferObserver(DataSampler dataSampler, DataChannelBuffer buffer) {
			super();
			this.dataSampler = dataSampler;
			this.buffer = buffer;
		}

		@Override
		public void update() {
			/* set timestamp for sample */
			switch(this.dataSampler.accuracy) {
				case NANO_SECONDS:
					if(this.dataSampler.hasSampleTimestamp) {
						this.dataSampler.dataChannels.get(0).setValue(System.nanoTime());			// update sample timestamp
					}
					break;
				case MILLI_SECONDS:
					if(this.dataSampler.hasSampleTimestamp) {
						this.dataSampler.dataChannels.get(0).setValue(System.currentTimeMillis());	// update sample timestamp
					}
					break;
				case INSTANT:
					if(this.dataSampler.hasSampleTimestamp) {
						this.dataSampler.dataChannels.get(0).setValue(System.nanoTime());			// update sample timestamp
					}
					break;
				case UNDEFINED:
					throw new RuntimeException(Accuracy.class.getSimpleName()+" of "+this.dataSampler.getClass().getSimpleName()+" was not defined.");
				default:
					throw new RuntimeException(Accuracy.class.getSimpleName()+" of "+this.dataSampler.getClass().getSimpleName()+" was not defined.");
			}	
			// The timestamp is set before the push, so the timestamp buffer, which runs its own
			// observer, gets a time close to the data samples of the same trigger.
			this.buffer.push(		// add new element to buffer when triggered
				this.buffer.getDataChannel().getValue());	// value of connected data channel
		}
	}

}
