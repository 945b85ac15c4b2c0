/*
 * Turns an XML configuration document into a configured MyGateway. The DOM comes from a given path
 * or a file picked by the user, and is read top down: the single MyGateway root supplies the name
 * and duration, then the MyDataSources, DataSamplers and MyDataSinks sections each yield child
 * elements. Each child element is converted into a MyGatewayConfig of options and channel strings
 * and passed to MyGatewayBuilder, which creates the object that is then added to the gateway's
 * matching list. Layout errors are reported as MyGatewayXMLConfigException.
 */
package net.nortaria.botg.gateway;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import net.nortaria.botg.dataparser.XMLParser;
import net.nortaria.botg.datasampler.DataSampler;
import net.nortaria.botg.datasinks.MyDataSink;
import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.gateway.MyGatewayBuilder.MyGatewayBuilderException;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.logger.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyGatewayXMLBuilder  {
	
	/**
	 * DOM node names of whitespace text and comment nodes, which are skipped when child nodes are
	 * read as options or channels.
	 */
	private static final String[] IGNORE_TAGS = {"#text", "#comment"};
	private static Log logger = new Log();
	
	/**
	 * With an argument, that argument is used as the XML path; without one, the user picks a file.
	 * Either way the call blocks on the future returned by start until it completes.
	 */
	public static void main(String[] args) throws MyGatewayXMLConfigException, MyGatewayBuilderException, InterruptedException, ExecutionException {
		if (args.length > 0) {
			MyGateway gateway = build(args[0]);
			gateway.start(false, true).get();
		} else {
			MyGateway gateway = build();
			gateway.start(false, true).get();
		}
	}
	
	public static MyGateway build() throws MyGatewayXMLConfigException, MyGatewayBuilderException {
		Document doc = getDocumentFromXmlFile();
		return build(doc);
	}
	
	public static MyGateway build(String xmlFilePath) throws MyGatewayXMLConfigException, MyGatewayBuilderException {
		Document doc = getDocumentFromXmlFile(xmlFilePath);
		return build(doc);
	}
	
	public static MyGateway build(Document doc) throws MyGatewayXMLConfigException, MyGatewayBuilderException {
		MyGateway gateway = null;
		// Merging adjacent text nodes means an option element's text is read as one text node
		// before any child lists are walked.
		doc.normalize();
		// The tag search covers the whole document, so a MyGateway element nested anywhere also
		// counts toward the one allowed.
		NodeList gatewayElements = doc.getElementsByTagName(MyGateway.class.getSimpleName());
		Element gatewayElement = null;
		if (gatewayElements.getLength() > 0) {
			if (gatewayElements.getLength() == 1) {
				gatewayElement = (Element)gatewayElements.item(0);
				gateway = configureMyGateway(gatewayElement);
			} else {
				throw new MyGatewayXMLConfigException("More than 1 " + MyGateway.class.getSimpleName() + " root element was found, this is not implemented yet, check proper xml layout.");
			}
		} else {
			throw new MyGatewayXMLConfigException("Could not find " + MyGateway.class.getSimpleName() + " root element in xml, check xml layout.");
		}
		
		// MyDataSources must occur exactly once under the root, searching all descendants, while
		// DataSamplers and MyDataSinks below may be absent and only fail when repeated.
		NodeList myDataSourcesElements = gatewayElement.getElementsByTagName("MyDataSources");
		if (myDataSourcesElements.getLength() == 1) {
			Element myDataSourcesElement =  (Element)myDataSourcesElements.item(0);
			configureMyDataSources(myDataSourcesElement, gateway);
		} else {
			throw new MyGatewayXMLConfigException("No or more than 1 " + MyDataSource.class.getSimpleName() + " element was found in root element, check proper xml layout.");
		}
		
		NodeList dataSamplersElements = gatewayElement.getElementsByTagName("DataSamplers");
		if (dataSamplersElements.getLength() == 1) {
			Element dataSamplersElement =  (Element)dataSamplersElements.item(0);
			configureDataSamplers(dataSamplersElement, gateway);
		} else if (dataSamplersElements.getLength() > 1) {
			throw new MyGatewayXMLConfigException("More than 1 " + DataSampler.class.getSimpleName() + " element was found in root element, check proper xml layout.");
		}
		
		NodeList myDataSinksElements = gatewayElement.getElementsByTagName("MyDataSinks");
		if (myDataSinksElements.getLength() == 1) {
			Element myDataSinksElement =  (Element)myDataSinksElements.item(0);
			configureMyDataSinks(myDataSinksElement, gateway);
		} else if (myDataSinksElements.getLength() > 1){
			throw new MyGatewayXMLConfigException("No or more than 1 " + MyDataSink.class.getSimpleName() + " element was found in root element, check proper xml layout.");
		}
		
		return gateway;
	}
	
	/**
	 * Only the first direct child named ConfigOptions is read here; nested ConfigOptions of
	 * sources or sinks are not reached by this loop.
	 */
	private static MyGateway configureMyGateway(Element element) throws MyGatewayXMLConfigException {
		// An unnamed gateway gets a random UUID suffix, so two unnamed gateways still get distinct
		// names.
		String name = MyGateway.class.getSimpleName() + " [" + UUID.randomUUID() + "]";
		String nameAttr = element.getAttribute("name");
		if (nameAttr != null && nameAttr != "") name = nameAttr;
		MyGateway gateway = new MyGateway(name);
		
		Element configOptionsElement = null;
		for (int c = 0; c < element.getChildNodes().getLength(); c++) {
			if (element.getChildNodes().item(c).getNodeName() == "ConfigOptions") {
				configOptionsElement = (Element)element.getChildNodes().item(c);
				break;
			}
		}
		
		if (configOptionsElement != null) {
			NodeList configOptionNodes = configOptionsElement.getChildNodes();
			for (int n = 0; n < configOptionNodes.getLength(); n++) {
				Node node = configOptionNodes.item(n);
				switch (node.getNodeName()) {
					// Empty, "0" and "-1" all map to -1; any other text must parse as an int, so
					// "60" gives 60 and "abc" throws NumberFormatException.
					case "duration": 
						if (!node.getTextContent().equals("") && !node.getTextContent().equals("0") && !node.getTextContent().equals("-1")) {
							gateway.setDuration(Integer.parseInt(node.getTextContent()));
						} else {
							gateway.setDuration(-1);
						}
						break;
				}
			}
		}
		
		return gateway;
	}
	
	/**
	 * Objects are collected first and added in one addAll, so if any element fails to build, none
	 * from this section reach the gateway. The cast assumes the configured type builds a
	 * MyDataSource.
	 */
	private static void configureMyDataSources(Element element, MyGateway gateway) throws MyGatewayXMLConfigException, MyGatewayBuilderException {
		List<MyDataSource> dataSources = new ArrayList<>();
		NodeList myDataSourceElements = element.getElementsByTagName(MyDataSource.class.getSimpleName());
		for (int n = 0; n < myDataSourceElements.getLength(); n++) {
			Element myDataSourceElement = (Element)myDataSourceElements.item(n);
			MyGatewayConfig config = createConfigFromXMLElement(myDataSourceElement);
			MyDataSource dataSource = (MyDataSource)MyGatewayBuilder.buildGatewayObject(config, gateway);
			dataSources.add(dataSource);
		}
		gateway.getDataSources().addAll(dataSources);
	}
	
	/**
	 * Same pattern as the sources: build every DataSampler element, then add all at once.
	 */
	private static void configureDataSamplers(Element element, MyGateway gateway) throws MyGatewayXMLConfigException, MyGatewayBuilderException {
		List<DataSampler> dataSamplers = new ArrayList<>();
		NodeList dataSamplerElements = element.getElementsByTagName(DataSampler.class.getSimpleName());
		for (int n = 0; n < dataSamplerElements.getLength(); n++) {
			Element dataSamplerElement = (Element)dataSamplerElements.item(n);
			MyGatewayConfig config = createConfigFromXMLElement(dataSamplerElement);
			DataSampler dataSampler = (DataSampler)MyGatewayBuilder.buildGatewayObject(config, gateway);
			dataSamplers.add(dataSampler);
		}
		gateway.getDataSamplers().addAll(dataSamplers);
	}
	
	/**
	 * Same pattern as the sources: build every MyDataSink element, then add all at once.
	 */
	private static void configureMyDataSinks(Element element, MyGateway gateway) throws MyGatewayXMLConfigException, MyGatewayBuilderException {
		List<MyDataSink> dataSinks = new ArrayList<>();
		NodeList myDataSinkElements = element.getElementsByTagName(MyDataSink.class.getSimpleName());
		for (int n = 0; n < myDataSinkElements.getLength(); n++) {
			Element myDataSinkElement = (Element)myDataSinkElements.item(n);
			MyGatewayConfig config = createConfigFromXMLElement(myDataSinkElement);
			MyDataSink dataSink = (MyDataSink)MyGatewayBuilder.buildGatewayObject(config, gateway);
			dataSinks.add(dataSink);
		}
		gateway.getDataSinks().addAll(dataSinks);
	}
	
	/**
	 * Builds one MyGatewayConfig from an element. Its type attribute must pass
	 * MyGatewayConfig.isValidType, and the element must hold ConfigOptions and may hold
	 * DataChannels.
	 */
	private static MyGatewayConfig createConfigFromXMLElement(Element gatewayElement) throws MyGatewayXMLConfigException {
		String configType = gatewayElement.getAttribute("type");
		if (configType == null) throw new MyGatewayXMLConfigException("Gateway Element " + gatewayElement.getTagName() + " does not contain a 'type'-Attribute, which is required for configuration. Please check proper xml layout.");
		if (!MyGatewayConfig.isValidType(configType)) throw new MyGatewayXMLConfigException("Tag " + configType + " was found, which is not a valid " + MyGateway.class.getSimpleName() + " XML Tag Config. Please check proper xml layout.");
		// Without a usable name attribute, the config is named after its type plus a random UUID.
		String configFor = configType + " [" + UUID.randomUUID() + "]";
		String nameAttr = gatewayElement.getAttribute("name");
		if (nameAttr != null && nameAttr != "") configFor = nameAttr;
		Map<String, String> configOptionMap = new HashMap<>();
		NodeList configOptionElements = gatewayElement.getElementsByTagName("ConfigOptions");
		// Zero ConfigOptions always fails. More than one fails unless the type is a gateway type;
		// in that case only the first found is used. For example, two ConfigOptions under a
		// non-gateway type throw, while under a gateway type item(0) is read.
		if ((configOptionElements.getLength() != 1 && !MyGatewayConfig.isValidGatewayType(configType)) || configOptionElements.getLength() == 0) {
			throw new MyGatewayXMLConfigException("No or more than 1 ConfigOptions Tag was found in " + configType + " [" + configFor + "], check proper xml layout.");
		}
		NodeList configOptionNodes = configOptionElements.item(0).getChildNodes();
		// Each option child becomes one map entry of tag name to text content; a repeated tag
		// keeps only its last value.
		for (int n = 0; n < configOptionNodes.getLength(); n++) {
			Node node = configOptionNodes.item(n);
			String nodeName = node.getNodeName();
			if (!isIgnoreTag(nodeName)) {
				String nodeText = node.getTextContent();
				configOptionMap.put(nodeName, nodeText);
			}
		}
		Map<String, String> channelConfigMap = new HashMap<>();
		NodeList dataChannelsElement = gatewayElement.getElementsByTagName("DataChannels");
		// Exactly one DataChannels element, or any number for a gateway type, is read from the
		// first one found.
		if (dataChannelsElement.getLength() == 1 || (MyGatewayConfig.isValidGatewayType(configType) && dataChannelsElement.getLength() > 0)) {
			NodeList dataChannelNodes = dataChannelsElement.item(0).getChildNodes();
			int d = 0;
			for (int n = 0; n < dataChannelNodes.getLength(); n++) {
				Node node = dataChannelNodes.item(n);
				if (!isIgnoreTag(node.getNodeName())) {
					NamedNodeMap attributes = node.getAttributes();
					// Nodes without attributes, such as CDATA sections, are skipped and do not
					// advance the channel counter.
					if (attributes != null) {
						String attributeStr = "";
						d++;
						// The counter makes keys unique even for repeated tags: two Channel
						// elements become "Channel 1" and "Channel 2".
						String nodeName = node.getNodeName() + " " + d;
						// Attributes are joined as name=value pairs separated by semicolons, so
						// id="t1" unit="C" becomes "id=t1;unit=C", in the order the NamedNodeMap
						// returns them.
						for (int a = 0; a < attributes.getLength(); a++) {
							Node attribute = attributes.item(a);
							if (a == 0) {
								attributeStr = attribute.getNodeName() + "=" + attribute.getNodeValue();
							} else {
								attributeStr += ";" + attribute.getNodeName() + "=" + attribute.getNodeValue();
							}
						}
						channelConfigMap.put(nodeName, attributeStr);
					}
				}
			}
		} else if (dataChannelsElement.getLength() > 1){
			throw new MyGatewayXMLConfigException("More than 1 ConfigOptions Tag was found in " + configType + " [" + configFor + "], check proper xml layout.");
		}
		return new MyGatewayConfig(configFor, configType, configOptionMap, channelConfigMap);
	}
	
	private static Document getDocumentFromXmlFile(String xmlFilePath) { 
		return new XMLParser(xmlFilePath).parseToDOM();
	}
	
	private static Document getDocumentFromXmlFile() { 
		// Path selection is handed to FileUtilities.selectFile, and the chosen file's absolute
		// path is parsed.
		File xmlFile = FileUtilities.selectFile();
		String xmlFilePath = xmlFile.getAbsolutePath();
		return new XMLParser(xmlFilePath).parseToDOM();
	}
	
	/**
	 * Matches by substring, so any node name containing "#text" or "#comment" counts as ignorable.
	 */
	private static boolean isIgnoreTag(String tagName) {
		for (String tag : IGNORE_TAGS) {
			if (tagName.contains(tag)) {
				return true;
			}
		}
		return false;
	}
	
	public static Log getLogger() {
		return logger;
	}
	
	/**
	 * Checked exception for XML that does not fit the expected layout or holds an unknown type.
	 */
	public static class MyGatewayXMLConfigException extends Exception {
		
		private static final long serialVersionUID = -5055509090306180529L;

		public MyGatewayXMLConfigException(String message) {
			super(message);
		}
		
	}
	
}
