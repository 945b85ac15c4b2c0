/*
 * Holds one configuration record: which part of a gateway it configures, its type name, and two
 * string-to-string maps of options and channel settings. createDefinitionMap turns text of the
 * form "key = value; key = value" into such a map. The isValid*Type methods compare a type name
 * against fixed lists of class simple names for gateways, data sources, samplers and sinks.
 * isValidType accepts a name found in any of those lists. toString renders the type and both maps
 * for display.
 */
package net.nortaria.botg.gateway.datatypes;

import java.util.HashMap;
import java.util.Map;

import net.nortaria.botg.datasampler.DataSampler;
import net.nortaria.botg.datasinks.MyCSVDataSink;
import net.nortaria.botg.datasinks.MyDataSink;
import net.nortaria.botg.datasinks.MyHTTPDataSink;
import net.nortaria.botg.datasinks.MyHTTPSDataSink;
import net.nortaria.botg.datasinks.MyOpcUaClientDataSink;
import net.nortaria.botg.datasinks.MyOpcUaServerDataSink;
import net.nortaria.botg.datasinks.MyUDPClientDataSink;
import net.nortaria.botg.datasinks.MyUDPServerDataSink;
import net.nortaria.botg.datasinks.MyXMLDataSink;
import net.nortaria.botg.datasources.MyCSVDataSource;
import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datasources.MyExternalProcessDataSource;
import net.nortaria.botg.datasources.MyI2CDataSource;
import net.nortaria.botg.datasources.MyOpcDaClientDataSource;
import net.nortaria.botg.datasources.MyOpcUaClientDataSource;
import net.nortaria.botg.datasources.MySPIDataSource;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.datasources.MyUDPClientDataSource;
import net.nortaria.botg.datasources.MyUDPServerDataSource;
import net.nortaria.botg.gateway.MyGateway;

/**
 * A Datatype class holding configuration data to build MyGateway objects.
 *
 */
public class MyGatewayConfig {
	
	private String configFor = ""; // e.g. gateway, sampler, datasource, datasink
	private String configType = "";
	/**
	 * The constructor replaces both initial empty maps with the caller's map references as given.
	 * toString calls size() on whatever was passed, so a null map makes it throw a
	 * NullPointerException.
	 */
	private Map<String,String> configOptionMap = new HashMap<String,String>();
	private Map<String,String> channelConfigMap = new HashMap<String,String>();
	
	/**
	 * These arrays hold simple class names without a package, such as "MyGateway". The getters
	 * below return the arrays themselves, so writing into a returned array changes what the
	 * isValid methods accept.
	 */
	private static final String[] GATEWAY_TYPES = {
			MyGateway.class.getSimpleName()
	};
	private static final String[] DATASOURCE_TYPES = {
			MyDataSource.class.getSimpleName(),
			MySimulationDataSource.class.getSimpleName(),
			MyCSVDataSource.class.getSimpleName(),
			MyI2CDataSource.class.getSimpleName(),
			MySPIDataSource.class.getSimpleName(),
			MyOpcUaClientDataSource.class.getSimpleName(),
			MyOpcDaClientDataSource.class.getSimpleName(),
			MyUDPServerDataSource.class.getSimpleName(),
			MyUDPClientDataSource.class.getSimpleName(),
			MyUDPServerDataSource.class.getSimpleName(),
			MyExternalProcessDataSource.class.getSimpleName()
	};
	private static final String[] DATASAMPLER_TYPES = {
			DataSampler.class.getSimpleName()
	};
	private static final String[] DATASINK_TYPES = {
			MyDataSink.class.getSimpleName(),
			MyCSVDataSink.class.getSimpleName(),
			MyXMLDataSink.class.getSimpleName(),
			MyOpcUaClientDataSink.class.getSimpleName(),
			MyOpcUaServerDataSink.class.getSimpleName(),
			MyUDPClientDataSink.class.getSimpleName(),
			MyUDPServerDataSink.class.getSimpleName(),
			MyHTTPDataSink.class.getSimpleName(),
			MyHTTPSDataSink.class.getSimpleName()
	};
	
	/**
	 * Constructor for MyGatewayConfig
	 * 
	 * @param configFor: The config belongs to (e.g. for DataSource)
	 * @param configType: The MyDatasourceConfig type (e.g. I2C)
	 * @param configOptionMap: The configuration options 
	 * @param channelConfigMap: The configuration of the channels associated with the MyGatewayConfig
	 */
	public MyGatewayConfig(
			final String configFor,
			final String configType,
			final Map<String,String> configOptionMap,
			final Map<String,String> channelConfigMap) {
		this.configFor = configFor;
		this.configType = configType;
		this.configOptionMap = configOptionMap;
		this.channelConfigMap = channelConfigMap;
	}
	
	
	/**
	 * Creates a new definition Map from a definition string
	 * 
	 * @param definitionStr: The definition string, e.g. "key1 = value1; key2 = value2"
	 * @return A Map with the definitions
	 */
	public static Map<String,String> createDefinitionMap (final String definitionStr) {
		Map<String,String> definitionMap = new HashMap<String,String>();
		// String.split drops trailing empty pieces, so "a = 1; b = x=y;" yields the two pairs "a =
		// 1" and " b = x=y", which become a=1 and b=x=y.
		String[] propertyValuePairs = definitionStr.split(";");
		String[] split = null;
		for (String propertyValuePair : propertyValuePairs) {
			// blank pairs, e.g. after a trailing ';', hold no definition
			if (propertyValuePair.trim().isEmpty()) continue;
			// only the first '=' separates, so a value may hold further ones
			split = propertyValuePair.split("=", 2);
			// A pair without any '=' gives a one-element array, so split[1] throws an
			// ArrayIndexOutOfBoundsException. A key that appears twice keeps the value of its last
			// occurrence.
			definitionMap.put(split[0].trim(), split[1].trim());
		}
		return definitionMap;
	}
	
	
	public Map<String, String> getChannelConfigMap() {
		return channelConfigMap;
	}

	public Map<String, String> getConfigOptionMap() {
		return configOptionMap;
	}

	public String getConfigType() {
		return configType;
	}

	/**
	 * The lists are checked in the order gateway, source, sampler, sink, and the first match
	 * returns true. A null type throws a NullPointerException from contentEquals.
	 */
	public static boolean isValidType(final String type) {
		if(isValidGatewayType(type)) {
			return true;
		} else if(isValidDataSourceType(type)) {
			return true;
		} else if(isValidDataSamplerType(type)) {
			return true;
		} else if(isValidDataSinkType(type)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public static boolean isValidGatewayType(final String type) {
		for(String s : GATEWAY_TYPES) {
			// contentEquals is an exact, case-sensitive comparison, so "mygateway" does not match
			// "MyGateway".
			if(type.contentEquals(s)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isValidDataSourceType(final String type) {
		for(String s : DATASOURCE_TYPES) {
			if(type.contentEquals(s)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isValidDataSamplerType(final String type) {
		for(String s : DATASAMPLER_TYPES) {
			if(type.contentEquals(s)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isValidDataSinkType(final String type) {
		for(String s : DATASINK_TYPES) {
			if(type.contentEquals(s)) {
				return true;
			}
		}
		return false;
	}


	public String getConfigFor() {
		return configFor;
	}


	public static String[] getGatewayTypes() {
		return GATEWAY_TYPES;
	}


	public static String[] getDatasamplerTypes() {
		return DATASAMPLER_TYPES;
	}


	public static String[] getDatasourceTypes() {
		return DATASOURCE_TYPES;
	}


	public static String[] getDatasinkTypes() {
		return DATASINK_TYPES;
	}
	
	
	@Override
	public String toString() {
		// The header uses the fully qualified class name and configType but not configFor. Each
		// map section is written only when its map is non-empty, one tab-indented "key = value"
		// line per entry.
		String s = this.getClass().getName()+"["+this.configType+"]:\n";
		if(this.configOptionMap.size() > 0) {
			s += "\t-->Config Options:\n";
			for(Map.Entry<String, String> entry : this.configOptionMap.entrySet()) {
					s += "\t\t"+entry.getKey()+" = "+entry.getValue()+"\n";
			}
		}
		if(this.channelConfigMap.size() > 0) {
			s += "\t--> Channel Config:\n";
			for(Map.Entry<String, String> entry : this.channelConfigMap.entrySet()) {
				s += "\t\t"+entry.getKey()+" = "+entry.getValue()+"\n";
			}
		}
		s += "\n";
		return s;
	}
	
}
