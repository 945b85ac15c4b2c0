package net.nortaria.botg.gateway;

import java.lang.reflect.Field;
import java.util.Map;

import net.nortaria.botg.datasampler.DataSampler;
import net.nortaria.botg.datasinks.MyCSVDataSink;
import net.nortaria.botg.datasinks.MyDataSink;
import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.MyHTTPDataSink;
import net.nortaria.botg.datasinks.MyHTTPSDataSink;
import net.nortaria.botg.datasinks.MyOpcUaClientDataSink;
import net.nortaria.botg.datasinks.MyOpcUaServerDataSink;
import net.nortaria.botg.datasinks.MyUDPClientDataSink;
import net.nortaria.botg.datasinks.MyUDPServerDataSink;
import net.nortaria.botg.datasinks.MyXMLDataSink;
import net.nortaria.botg.datasources.MyCSVDataSource;
import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.MyExternalProcessDataSource;
import net.nortaria.botg.datasources.MyI2CDataSource;
import net.nortaria.botg.datasources.MyOpcDaClientDataSource;
import net.nortaria.botg.datasources.MyOpcUaClientDataSource;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.datasources.MyUDPServerDataSource;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.logger.Log;

/**
 * This {@link MyGatewayBuilder} class builds the objects of a {@link MyGateway} 
 * ({@link MyGateway}, {@link MyDataSource}, {@link DataSampler}, {@link MyDataSink}) 
 * from the content of a {@link MyGatewayConfig}.
 *
 */
public class MyGatewayBuilder {

	private static Log logger = new Log() ;

	
	public static Object buildDefaultGatewayObject(String configType, String configFor) {
		
		// The config type must equal a simple class name exactly; an unknown type gives null,
		// which the caller turns into an exception.
		if(configType.contentEquals(MyGateway.class.getSimpleName())) {
			return new MyGateway(configFor) ;
		}
		if(configType.contentEquals(MySimulationDataSource.class.getSimpleName())) {
			return new MySimulationDataSource(configFor) ;
		}
		else if(configType.contentEquals(MyCSVDataSource.class.getSimpleName())) {
			return new MyCSVDataSource(configFor) ;
		}
		else if(configType.contentEquals(MyExternalProcessDataSource.class.getSimpleName())) {
			return new MyExternalProcessDataSource(configFor) ;
		}
		else if(configType.contentEquals(MyI2CDataSource.class.getSimpleName())) {
			return new MyI2CDataSource(configFor) ;
		}
		else if(configType.contentEquals(MyOpcDaClientDataSource.class.getSimpleName())) {
			return new MyOpcDaClientDataSource(configFor) ;
		}
		else if(configType.contentEquals(MyOpcUaClientDataSource.class.getSimpleName())) {
			return new MyOpcUaClientDataSource(configFor) ;
		}
		else if(configType.contentEquals(MyUDPServerDataSource.class.getSimpleName())) {
			return new MyUDPServerDataSource(configFor) ;
		}
		else if(configType.contentEquals(DataSampler.class.getSimpleName())) {
			return new DataSampler(configFor) ;
		}
		else if(configType.contentEquals(MyCSVDataSink.class.getSimpleName())) {
			return new MyCSVDataSink(configFor) ;
		}
		else if(configType.contentEquals(MyHTTPDataSink.class.getSimpleName())) {
			return new MyHTTPDataSink(configFor) ;
		}
		else if(configType.contentEquals(MyHTTPSDataSink.class.getSimpleName())) {
			return new MyHTTPSDataSink(configFor) ;
		}
		else if(configType.contentEquals(MyOpcUaClientDataSink.class.getSimpleName())) {
			return new MyOpcUaClientDataSink(configFor) ;
		}
		else if(configType.contentEquals(MyOpcUaServerDataSink.class.getSimpleName())) {
			return new MyOpcUaServerDataSink(configFor) ;
		}
		else if(configType.contentEquals(MyUDPClientDataSink.class.getSimpleName())) {
			return new MyUDPClientDataSink(configFor) ;
		}
		else if(configType.contentEquals(MyUDPServerDataSink.class.getSimpleName())) {
			return new MyUDPServerDataSink(configFor) ;
		}
		else if(configType.contentEquals(MyXMLDataSink.class.getSimpleName())) {
			return new MyXMLDataSink(configFor) ;
		}

		return null;
	}
		
	/**
	 * Build a new {@link Object} from the {@link MyGatewayConfig}.
	 * 
	 * Create a new Object depending on field "ConfigType" of the {@link MyGatewayConfig}.
	 * Then, add the configOptions using {@link #setGatewayObjectProperty(Object, String, String)}, 
	 * for example, dataSinkName, dataSourceName, dataChannelSamplingPeriod, ...
	 * 
	 * @param config MyGatewayConfig
	 * @param gateway the gateway used to look up data sources and samplers by name
	 * @return A {@link Object}, i.e. either a {@link MyGateway}, a {@link MyDataSource}, a {@link DataSampler} or a {@link MyDataSink}.
	 * @throws MyGatewayBuilderException
	 */
	public static Object buildGatewayObject(MyGatewayConfig config, MyGateway gateway) throws MyGatewayBuilderException {
		
		
		// Build a default Gateway Object (MyGateway, MyDataSource, DataSampler or MyDataSink) using gateway specific configType 
		Object gatewayObject = buildDefaultGatewayObject(config.getConfigType(), config.getConfigFor());
		
		// If gatewayObject could be build: Add parameters
		if(gatewayObject != null) {
			String key = "";
			String value = "";

			// Set gateway properties, i.e.
			// - duration
			// - name
			// - ...
			for(Map.Entry<String, String> entry : config.getConfigOptionMap().entrySet()) {
				key = entry.getKey();
				value = entry.getValue() ;

				// Options are applied before connect, so connection settings such as names and
				// addresses are already in place when connect runs.
				setGatewayObjectProperty(gatewayObject,key, value);
			}
			
			key = "";
			value = "";
			

			/**
			 * Add channel configs in gateway objects
			 * = INPUT DATA SOURCES
			 * - addSubscription
			 * -  ...
			 */
			if(gatewayObject.getClass().getSuperclass().getName().contains(MyDataSource.class.getName()) && (gatewayObject.getClass().getName().contains(DataSampler.class.getSimpleName()) == false) ) {
				// Connect gateway object
				MyDataSource myDataSource = (MyDataSource)gatewayObject ;
				// Sources are connected during building, before the gateway runs, so
				// addSubscription works against a live connection.
				myDataSource.connect();
				
				for(Map.Entry<String, String> entry : config.getChannelConfigMap().entrySet()) {
					key = entry.getKey();
					value = entry.getValue() ;
					
					// Only channel entries whose key contains the DataChannel class name are used;
					// other keys are skipped silently.
					if(key.contains(DataChannel.class.getSimpleName())) {
						try {
							myDataSource.addSubscription(value);
						} catch (MyDataSourceInterface.MyDataSourceException e) {
							throw new MyGatewayBuilderException("addSubscription could not be defined for " + gatewayObject.getClass().getName() + " --> " + value);
						}
					}					
				}				
				return gatewayObject ;
			}
			else if(gatewayObject.getClass().getName().contains(DataSampler.class.getSimpleName())) {
				/**
				 * Special Case: DataSampler requires the Gateway for ADDING data channels. 
				 * - Must be connected
				 * - AFTER DataSampler object was created, then addSubscription is called
				 */
				// Connect gateway object
				((DataSampler)gatewayObject).connect();				
				
				// Add the subscriptions of the DataSampler via the gateway
				for(Map.Entry<String, String> entry : config.getChannelConfigMap().entrySet()) {
					key = entry.getKey();
					value = entry.getValue() ;
					
					if(key.contains(DataChannel.class.getSimpleName())) {
						try {
							((DataSampler)gatewayObject).addSubscription(value, gateway);
						} catch (MyDataSourceInterface.MyDataSourceException e) {
							throw new MyGatewayBuilderException("addSubscription could not be defined for " + gatewayObject.getClass().getName() + " --> " + value);
						}
					}					
				}				
				return gatewayObject ;				
			}
			/**
			 * Add channel configs in gateway objects
			 * = OUTPUT DATA SINK
			 * - addPublishing
			 * - ...
			 */
			else if(gatewayObject.getClass().getSuperclass().getName().contains(MyDataSink.class.getName())) {
				// Connect gateway object
				MyDataSink myDataSink = (MyDataSink)gatewayObject ;
				myDataSink.connect(); 
				
				
				// Try to get dataSource from gateway
				if(myDataSink.getDataSource() == null) myDataSink.setDataSource(gateway.getDataSourceByName(myDataSink.getDataSourceName()));

				// If not success: Try to get sampler from gateway
				if(myDataSink.getDataSource() == null) myDataSink.setDataSource(gateway.getSamplerByName(myDataSink.getDataSourceName()));
				
				for(Map.Entry<String, String> entry : config.getChannelConfigMap().entrySet()) {
					key = entry.getKey();
					value = entry.getValue() ;
					
					if(key.contains(DataChannel.class.getSimpleName())) {
						try {
							myDataSink.addPublishing(value);
						} catch (MyDataSinkInterface.MyDataSinkException e) {
							throw new MyGatewayBuilderException("addPublishing could not be defined for " + gatewayObject.getClass().getName() + " --> " + value);
						}
					}					
				}				
				return gatewayObject ;				
				
			}
			
			// Reached by MyGateway itself, which gets its options but no channel handling.
			return gatewayObject ;
		}
		else {
			throw new MyGatewayBuilderException("gatewayObject was NULL. Probably, caused by unkown " + MyGateway.class.getSimpleName() + " ConfigType " + config.getConfigType() + " cannot build Gateway Object");
		}
		
	}
	
	/**
	 * Set a field (property) of the gateway object via reflection, looking first in its class, then in its superclass.
	 * "setAccessible" makes non-public fields accessible. 
	 * 
	 * Example: field duration of class gateway, property "duration" with value "5000".
	 * 
	 * @param gatewayObject object whose field is set
	 * @param property name of the field
	 * @param propertyValue value as {@link String}, cast to the field type
	 * @return true if the property could be applied
	 * @throws MyGatewayBuilderException 
	 */
	private static boolean setGatewayObjectProperty(Object gatewayObject, String property, String propertyValue) throws MyGatewayBuilderException {
		

		Class<?> gatewayClass = gatewayObject.getClass() ;
		
		if(gatewayClass != null) {
			try {
				
				/**
				 * 1) Get the field(property) of the class, e.g. gatewayName
				 */
				Field field = gatewayClass.getDeclaredField(property);
				field.setAccessible(true);
				
				/**
				 * 2) Get the field data type, e.g. String
				 */
				Class<?> dataType = field.getType();

				/**
				 * 3) Finally: Set the value, e.g. "myGateway@localhost"
				 */
				field.set(gatewayObject, castPropertyValue(dataType.getName(), propertyValue));
				
				return true ;

			} catch (NoSuchFieldException e) {
				
				// Field not declared in the class itself: try the superclass
				gatewayClass = gatewayClass.getSuperclass(); 
				
				try {
					Field field = gatewayClass.getDeclaredField(property);
					field.setAccessible(true);
					
					/**
					 * 2) Get the field data type, e.g. String
					 */
					Class<?> dataType = field.getType();

					/**
					 * 3) Finally: Set the value, e.g. "myGateway@localhost"
					 */
					field.set(gatewayObject, castPropertyValue(dataType.getName(), propertyValue));
					
					return true ;

				} catch (NoSuchFieldException e1) {
					logger.log(e1);
					
					return false ;
				} catch (IllegalArgumentException | IllegalAccessException | SecurityException e1) {
					logger.log(e1);
				} catch (MyGatewayBuilderException e1) {
					logger.log(e1);
				}
				
				return false ;
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.log(e);
				
				// Reports the class in which the lookup was made.
				throw new MyGatewayBuilderException("Error while setting Gateway Object " + gatewayClass.getName() + " [" + property + "=" + propertyValue + "] using Reflection") ;
			}
		
		}
		
		return false ;


	}
	
	/**
	 * Casts the property value {@link String} to the data type named by {@link Class#getName()}.
	 * Supported are String, int, double, long, boolean and {@link Accuracy}.
	 * 
	 * @param dataTypeFullName
	 * @param propertyValue
	 * @return
	 */
	private static Object castPropertyValue(String dataTypeFullName, String propertyValue) throws MyGatewayBuilderException {

		
		// Switches on Class.getName(), so primitives appear as "int" or "boolean" and boxed types
		// such as Integer are rejected. parseBoolean yields false for any text other than "true",
		// ignoring case.
		switch(dataTypeFullName) {
			case "java.lang.String": return propertyValue;
			case "int": return Integer.parseInt(propertyValue);
			case "double": return Double.parseDouble(propertyValue);
			case "long": return Long.parseLong(propertyValue);
			case "boolean": return Boolean.parseBoolean(propertyValue);
			case "net.nortaria.botg.gateway.datatypes.Accuracy": return Accuracy.convertFromString(propertyValue);
			
			default: throw new MyGatewayBuilderException("Unkown datatype " + dataTypeFullName + ", cannot cast property value");
		}
		
		
	}

	
	/** 
	 * Thrown when a gateway object cannot be built or configured.
	 */
	public static class MyGatewayBuilderException extends Exception {

		private static final long serialVersionUID = -5807534131063289563L;

		public MyGatewayBuilderException(String message) {
			super(message);
		};

		
	}
	
	
	
}
