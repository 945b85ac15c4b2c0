package net.nortaria.botg.gateway;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nortaria.botg.datasampler.DataSampler;
import net.nortaria.botg.datasinks.MyDataSink;
import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.time.TimeUtility;

/**
 * A {@link MyGateway} connects different {@link MyDataSource} (input) and {@link MyDataSink} (output) instances. 
 * 
 * The main workflow looks as follows:
 * 1) Add sources, i.e. {@link MyDataSource} instances
 * 2) Add sinks, i.e. {@link MyDataSink} instances
 * 3) Define datachannels via addSubscription in {@link MyDataSourceInterface}
 * 4) Define publishing via addPublishing in {@link MyDataSinkInterface}
 * (Note: in addSubscription and addPublishing, use the unique DataChannel names)
 * 5) Connect to sources (via {@link MyDataSource}) and sinks (via {@link MyDataSink})
 * 6) {@link #startDataSourceSubscriptions()} and {@link #startAllDataSinkPublishing()}
 * 7) Run {@link #run()}. 
 *
 */
public class MyGateway {

	private String name = "" ;
	private int duration = 0 ;
	private boolean running = false ;
	
	private List<MyDataSource> dataSources = new ArrayList<MyDataSource>() ;
	private List<MyDataSink> dataSinks = new ArrayList<MyDataSink>() ;
	private List<DataSampler> dataSamplers = new ArrayList<DataSampler>() ;
	
	private Log logger = new Log();

	public MyGateway(String name) {
		super() ;
		this.name = name ;
	}
	
	public MyGateway(String name, int duration) {
		super() ;
		this.name = name ;
		this.duration = duration ;
	}
	
	public MyGateway(MyGatewayConfig config) {
		// The "duration" option must be present and a valid integer, otherwise parsing throws
		// before the gateway exists.
		this(config.getConfigFor(), Integer.parseInt(config.getConfigOptionMap().get("duration") ));
	}

	/**
	 * Main Run: Connects all data sources and sinks, starts the subscriptions and {@link #startAllDataSinkPublishing()} processes. 
	 * Loops while parameter {@link #running} is TRUE.
	 */
	public void run() throws MyGatewayConfigurationException {
		run(true, false) ;
	}

	/**
	 * Starts all subscriptions and publishing, loops until the duration has elapsed
	 * (or forever if the duration is -1), then stops and disconnects everything.
	 * 
	 * @param autoConnection connect all data sources and sinks first; otherwise only resolve the sinks' sources by name
	 * @param printSamplerDataToConsole log the data sampler values on every loop
	 */
	public void run(boolean autoConnection, boolean printSamplerDataToConsole) throws MyGatewayConfigurationException {
		
		// Auto connect to all data sources and data sinks
		if(autoConnection == true) {
			connectAllDataSources();
			connectAllDataSinks();
		}
		else {
			// Without auto connection nothing is connected here; sinks only get their source
			// objects resolved, which can fail with a configuration exception before any
			// subscription starts.
			setDataSinkSourcesByName() ;
		}
		// Call startSubscription of each data source
		startDataSourceSubscriptions() ;

		// Call startSubscription of each data sampler
		startDataSamplerSubscriptions();
		
		// Call startPublishing of each data sink
		startAllDataSinkPublishing() ;
		
		// Loop for main thread until the duration has elapsed
		this.running = true; 
		long startTime = System.currentTimeMillis() ;
		while(running) {
			// Fixed 3 s period; it bounds both how often sampler values are logged and how late
			// the duration check fires.
			TimeUtility.sleep(3000);
			
			if(printSamplerDataToConsole == true) {
				logger.log("Main Thread of " + this.getClass().getName() + " '" + this.name + "' is still alive");

				for(DataSampler dataSampler : dataSamplers) {
					logger.append(dataSampler.getClass().getName() + " [" + dataSampler.getName() + "]: " + dataSampler.getDataChannelValuesAsString(true));
				}				
			}
			
			// A duration of -1 runs forever; any other value stops once more than that many
			// milliseconds have passed, checked only every 3 seconds, so a 5000 ms duration stops
			// after about 6 seconds.
			if((this.duration != -1) && (System.currentTimeMillis()-startTime > this.duration)) {
				this.running = false; 
			} 
		}			
		
		logger.log(this.getClass().getName() + " '" + this.name + "' has stopped");
		
		// Stop all subscriptions & publishing
		stopAll() ;
		
		// Disconnect all data sources and sinks
		disconnectAll();
	}
	
	/**
	 * Run in separate thread. Does not wait until {@link #run(boolean, boolean)} is finished.
	 * The returned future completes with this gateway once the run has ended.
	 */
	public CompletableFuture<MyGateway> start(boolean connectFirst, boolean printSamplerDataToConsole) {
		
		CompletableFuture<MyGateway> cf = new CompletableFuture<MyGateway>() ;
		
	    // A new pool is created on every call and shut down after its one task.
	    ExecutorService es = Executors.newCachedThreadPool();
		es.submit(() -> {
			try {
				run(connectFirst, printSamplerDataToConsole);
			}
			catch(MyGatewayConfigurationException e) {
				// A configuration error is only logged; the future still completes normally with
				// this gateway, so callers cannot tell failure from success by the future.
				logger.log(e);
			}
			catch(RuntimeException e) {
				// An unchecked exception from run fails the future, so get() rethrows it.
				cf.completeExceptionally(e);
				return;
			}
			cf.complete(this);
		});
		es.shutdown();
		
		return cf ;
	}

	/**
	 * Connect to all data sources
	 */
	public void connectAllDataSources() {
		for(MyDataSource myDataSource : this.dataSources) {
			myDataSource.connect();
		}
	}
	
	/**
	 * Connect to all data sinks
	 */
	public void connectAllDataSinks() {
		MyDataSource dataSource ;
		for(MyDataSink dataSink : this.dataSinks) {
			// Real data sources take precedence over samplers with the same name.
			dataSource = getDataSourceByName(dataSink.getDataSourceName()) ;
			if (dataSource == null) dataSource = getSamplerByName(dataSink.getDataSourceName());
			dataSink.setDataSource(dataSource);
			
			dataSink.connect();
		}
	}

	/**
	 * Check for each sink, if the data source can be found by name. 
	 * 
	 * This is helpful when sinks are connected to dataSamplers.
	 */
	private void setDataSinkSourcesByName() throws MyGatewayConfigurationException {
		for(MyDataSink dataSink : this.dataSinks) {
			setDataSinkSourceByName(dataSink);
		}
	}

	/**
	 * Set data source by data source name.
	 * In a configuration, the user does not have the possibility to set the OBJECT of the next componente in chain.
	 * But the name.
	 * This method checks out the OBJECT by name.
	 * 
	 * @param dataSink
	 * @throws MyGatewayConfigurationException
	 */
	private void setDataSinkSourceByName(MyDataSink dataSink) throws MyGatewayConfigurationException {
		dataSink.setDataSource(getDataSourceByName(dataSink.getDataSourceName()));
		
		// Real data sources take precedence over samplers with the same name.
		if(dataSink.getDataSource() == null) {
			dataSink.setDataSource(getSamplerByName(dataSink.getDataSourceName()));
		}
		
		// Fails fast so a misnamed source is reported by name instead of surfacing later as a null
		// source during publishing.
		if(dataSink.getDataSource() == null) {
			throw(new MyGatewayConfigurationException("Could not find " + MyDataSource.class.getSimpleName() + " [" + dataSink.getDataSourceName() + "] in definition of " + dataSink.getClass().getSimpleName() + " [" + dataSink.getName() + "]"));
		}

	}
	
	/**
	 * Start the {@link MyDataSourceInterface#startSubscription()} of each {@link MyDataSource}. 
	 */
	public void startDataSourceSubscriptions() {
		for(MyDataSource myDataSource : dataSources) {
			try {
				myDataSource.startSubscription();
			} catch (MyDataSourceInterface.MyDataSourceException e) {
				e.printStackTrace () ;
			}
		}
	}
	
	/**
	 * Stop the {@link MyDataSourceInterface#startSubscription()} of each {@link MyDataSource}. 
	 */
	public void stopDataSourceSubscriptions() {
		for(MyDataSource myDataSource : dataSources) {
			myDataSource.stopSubscription();
		}
	}
	
	/**
	 * Start the {@link MyDataSourceInterface#startSubscription()} of each {@link DataSampler} {@link MyDataSource}. 
	 */
	public void startDataSamplerSubscriptions() {
		for(DataSampler dataSampler : dataSamplers) {
			
			// Samplers that acquire channels after subscription get all gateway sources handed
			// over before their own subscription starts.
			if(dataSampler.isAcquireDataChannelsAfterSubscription() == true) {
				dataSampler.addDataChannels(dataSources); 
			}
			
			try {
				dataSampler.startSubscription();
			} catch (MyDataSourceInterface.MyDataSourceException e) {
				e.printStackTrace () ;
			} 
		}
	}
	
	/**
	 * Stop the {@link MyDataSourceInterface#startSubscription()} of each {@link DataSampler} {@link MyDataSource}. 
	 */
	public void stopDataSamplerSubscriptions() {
		for(DataSampler dataSampler : dataSamplers) {
			dataSampler.stopSubscription();
		}
	}
	
	/**
	 * Call startPublishing() of every data sink
	 */
	public void startAllDataSinkPublishing() {
		for(MyDataSink dataSink : dataSinks) {
			try {
				dataSink.startPublishing();
			} catch (MyDataSinkInterface.MyDataSinkException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stop the {@link MyDataSinkInterface.startPublishing} of each {@link MyDataSink}. 
	 */
	public void stopAllDataSinkPublishing() {
		for(MyDataSink dataSink : dataSinks) {
			dataSink.stopPublishing();
		}
	}

	/**
	 * Stop all {@link MyDataSource} and {@link MyDataSink} workflows. 
	 */
	public void stopAll() {
		// Stop all publishing
		for(MyDataSink dataSink : dataSinks) {
			dataSink.stopPublishing(); 
		}
		
		// Stop all data samplers before the data sources are stopped
		for(DataSampler dataSampler : dataSamplers) {
			dataSampler.stopSubscription();
			// Each sampler adds one second to shutdown, so three samplers add about 3 seconds.
			TimeUtility.sleep(1000); // pause after each stopped sampler
		}

		// Stop all subscription
		for(MyDataSource myDataSource : dataSources) {
			myDataSource.stopSubscription();
		}
		
	}
	
	/**
	 * Disconnect all {@link MyDataSink}, {@link DataSampler} and {@link MyDataSource} instances. 
	 */
	public void disconnectAll() {
		for(MyDataSink dataSink : dataSinks) {
			dataSink.disconnect();
		}

		for(DataSampler dataSampler : dataSamplers) {
			dataSampler.disconnect();
		}

		for(MyDataSource dataSource : dataSources) {
			dataSource.disconnect();
		}

	}
	
	/**
	 * Returns the {@link MyDataSource} from {@link #dataSources} by name. Maybe null. 
	 * @param dataSourceName
	 * @return 
	 */
	public MyDataSource getDataSourceByName(String dataSourceName) {
		
		for(MyDataSource dataSource : this.dataSources) {
			// Exact, case-sensitive match; the first source with that name wins if names are
			// duplicated.
			if(dataSource.getName().contentEquals(dataSourceName)) {
				return dataSource ;
			}
		}
		
		return null ;
		
	}

	/**
	 * Returns the {@link DataSampler} from {@link #dataSamplers} by <b>samplerName</b>. Might be null. 
	 * @param samplerName
	 * @return
	 */
	public DataSampler getSamplerByName(String samplerName) {
		
		for(DataSampler dataSampler : this.dataSamplers) {
			// First sampler with a matching name wins; a null name throws here.
			if(dataSampler.getName().contentEquals(samplerName)) {
				return dataSampler ;
			}
		}
		
		return null ;
		
	}

	/**
	 * Prints the data of each {@link DataSampler} to the log. 
	 * @param printDuration print duration in ms; if not positive, prints endlessly
	 * @param samplingPeriod
	 */
	public void printDataSamplers(int printDuration, int samplingPeriod) {
		
		// With a positive duration every sampler is printed at least once, and the loop ends only
		// after the duration has been exceeded.
		if(printDuration > 0) {
			
			long tStart = System.currentTimeMillis() ;
			
			while(true) {
								
				for(DataSampler dataSampler : this.dataSamplers) {
					logger.log(dataSampler.toString());
				}			
				
				if((System.currentTimeMillis() - tStart) > printDuration) return ;
				
				TimeUtility.sleep(samplingPeriod);
				
			}
			
		}
		else {
			// Never returns; the calling thread stays here for good.
			while(true) {
								
				for(DataSampler sampler : this.dataSamplers) {
					logger.log(sampler.toString());
				}			
				
				TimeUtility.sleep(samplingPeriod);
				
			}
		}
		
	}
	
	/**
	 * Returns the live list; the builder and callers add to it directly.
	 */
	public List<MyDataSource> getDataSources() {
		return dataSources;
	}

	public List<DataSampler> getDataSamplers() {
		return dataSamplers;
	}

	public List<MyDataSink> getDataSinks() {
		return dataSinks;
	}

	@Override
	public String toString() {
		String result = "=====================================================\n" ; 
		result += this.getClass().getName() + " '" + name + "' with\n" ;
		result += "\tduration [ms]: " + this.duration + "\n" ; 

		for(MyDataSource dataSource : this.dataSources) {
			result += dataSource.toString() + "\n" ; 
		}
		for(DataSampler dataSampler : this.dataSamplers) {
			result += dataSampler.toString() + "\n" ; 
		}
		for(MyDataSink dataSink : this.dataSinks) {
			result += dataSink.toString() + "\n" ; 
		}
		result += "=====================================================\n" ; 
		
		return result ;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public class MyGatewayConfigurationException extends Exception {

		private static final long serialVersionUID = -4685812779915248533L;
		
		public MyGatewayConfigurationException(String msg) {
			super(msg);
		}

	}
	


}
