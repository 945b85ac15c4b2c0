/*
 * Wraps an Eclipse Milo OpcUaClient so callers can discover and connect to a server, read and
 * write variable values by namespace index and identifier, and search the address space by browse
 * name. Either constructor only records the endpoint. connect must run first, because every read,
 * write, browse and search goes through the client field it sets. The typed read and write helpers
 * all funnel into readNodeId and writeToNode, which block on Milo's futures and turn failures into
 * null or false. A list of OpcUaVariable records holds the channels registered through
 * addOpcUaVariable, for later lookup by channel name or index.
 */
package net.nortaria.botg.opcua;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.nortaria.botg.logger.Log;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.nodes.Node;
import org.eclipse.milo.opcua.sdk.client.api.nodes.VariableNode;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

public class MyOpcUaClient {

	/**
	 * Stays empty unless the URL constructor accepts its argument or the setter fills it; connect
	 * takes empty to mean "build the URL from ipAddress and port".
	 */
	private String endPointName  = "";
	private String ipAddress  = "";
	private int port = 0;
	
	/**
	 * Null until connect reaches OpcUaClient.create, so every method that uses it needs a prior
	 * connect.
	 */
	private OpcUaClient client;
	/**
	 * Keeps insertion order and allows duplicates; the index-based add and get overloads depend on
	 * that order.
	 */
	private List<OpcUaVariable> subscribedVariables = new ArrayList<OpcUaVariable>();
	private Log logger = new Log();
	
	public MyOpcUaClient(final String endpointName){
		if(!endpointName.contains("opc.tcp://") && !endpointName.contains("https://")){
			logger.log(Log.Level.ERROR,"Unknown Endpoint Naming Syntax: "
					+ "'endpointName' does not comply with naming syntax, should contain opc.tcp:// or https://"
					);
		} else{
			this.endPointName = endpointName;
			String[] endPointParts = endPointName.split(":");
			ipAddress = endPointParts[1].replace("//", "").split("/")[0];
			// Integer.parseInt throws NumberFormatException if the text between the second colon
			// and the next slash is not a number.
			if (endPointParts.length > 2) port = Integer.parseInt(endPointParts[2].split("/")[0]);
		}	
	}
	
	/**
	 * Leaves endPointName empty, so connect will assemble an opc.tcp URL from these two values.
	 */
	public MyOpcUaClient(final String ip, final int port){
		this.ipAddress = ip;
		this.port = port;
	}
	
	/**
	 * Blocks until discovery and session setup finish. Returns false when discovery fails, when no
	 * endpoint comes back, or when the connect fails. Returns true only after client.connect
	 * completes.
	 */
	public boolean connect(){
		List<EndpointDescription> endPoints = null;
		try {
			if(!"".equals(endPointName)){
				endPoints = DiscoveryClient.getEndpoints(endPointName).get();
			} else{
				String opcTcpAddressPrefix = "opc.tcp://";
				endPointName = opcTcpAddressPrefix + ipAddress + ":" + port;
				endPoints = DiscoveryClient.getEndpoints(endPointName).get();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}
		
		logger.log(Log.Level.INFO, "Found Endpoints for '" + endPointName + "'");
		
		// Use EndpointDescription to configure/build/create client, preferring an unsecured endpoint
		EndpointDescription selEndPoint = null;
		if(endPoints.size() > 0){
			for(EndpointDescription ep : endPoints){
				logger.log(Log.Level.APPEND, "Endpoint: " + ep.getEndpointUrl() 
						+ "; SecurityMode: " + ep.getSecurityMode());
				if(ep.getSecurityMode() == MessageSecurityMode.None){
					selEndPoint = ep;
					break;
				}
			}
			
			OpcUaClientConfigBuilder cfg = new OpcUaClientConfigBuilder();
			if(selEndPoint != null){
				cfg.setEndpoint(selEndPoint);
			} else{
				// With no unsecured endpoint, the first discovered endpoint is used, whatever its
				// security mode.
				cfg.setEndpoint(endPoints.get(0));
			}
			
			try {
				client = OpcUaClient.create(cfg.build());
				client.connect().get();
				logger.log(Log.Level.INFO, "client successfully connected to " + endPointName);
				return true;
			} catch (InterruptedException e) {
				logger.log(Log.Level.ERROR, e);
				logger.log(Log.Level.APPEND, "");
				logger.log(Log.Level.APPEND, "client could not connect to " + endPointName);
				return false;
			} catch (ExecutionException e) {
				logger.log(Log.Level.ERROR, e);
				logger.log(Log.Level.APPEND, "");
				logger.log(Log.Level.APPEND, "client could not connect to " + endPointName);
				return false;
			} catch (UaException e) {
				logger.log(Log.Level.ERROR, e);
				logger.log(Log.Level.APPEND, "");
				logger.log(Log.Level.APPEND, "client could not connect to " + endPointName);
				return false;
			}
		} else{
			logger.log(Log.Level.APPEND, "no endpoints were found!");
			return false;
		}
		
	}
	
	public boolean isConnected(){
		// check if connected by using root node
		if(getRootValue() != null){
			return true;
		} else{
			return false;
		}
	}

	/**
	 * Needs a client created by connect; returns false if the disconnect future fails or is
	 * interrupted.
	 */
	public boolean disconnect(){
		try {
			client.disconnect().get();
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Depth-first walk that logs each child's browse name, adding two spaces of indent per level,
	 * so a grandchild of ni is printed with indent plus four spaces. A failure while browsing ni
	 * or reading a child's name is logged and ends the walk at that level; deeper calls have their
	 * own handler.
	 */
	public void browseNode(final String indent, NodeId ni){

	    try {
	        List<Node> nodes = client.getAddressSpace().browse(ni).get();
	
	        for (Node node : nodes) {
	        	logger.log(Log.Level.RAW, indent + " Node=" + node.getBrowseName().get().getName());
	
	            // recursively browse to children
	            browseNode(indent + "  ", node.getNodeId().get());
	        }
	    } catch (InterruptedException | ExecutionException e) {
	    	logger.log(Log.Level.ERROR, "Browsing nodeId=" + ni + " failed: " + e.getMessage());
	    }
	}
	
	/**
	 * Appends a new variable with a string identifier; duplicate channel names are not rejected,
	 * and lookup by name returns the earliest one.
	 */
	public void addOpcUaVariable(final String channelName, final int nameSpace, final String identifier){
		OpcUaVariable myVar = new OpcUaVariable(channelName, nameSpace, identifier);
		subscribedVariables.add(myVar);
	}
	
	public void addOpcUaVariable(final String channelName, final int nameSpace, final String identifier, String dataType){
		OpcUaVariable myVar = new OpcUaVariable(channelName, nameSpace, identifier, dataType);
		subscribedVariables.add(myVar);
	}
	
	/**
	 * Inserts at listIndex and shifts later entries up by one. listIndex must lie between 0 and
	 * the list size inclusive, or ArrayList throws IndexOutOfBoundsException.
	 */
	public void addOpcUaVariable(final int listIndex, final String channelName, final int nameSpace, final String identifier){
		OpcUaVariable myVar = new OpcUaVariable(channelName, nameSpace, identifier);
		subscribedVariables.add(listIndex,myVar);
	}
	
	public void addOpcUaVariable(final String channelName, final int nameSpace, final int identifier){
		OpcUaVariable myVar = new OpcUaVariable(channelName, nameSpace, identifier);
		subscribedVariables.add(myVar);
	}
	
	public void addOpcUaVariable(final String channelName, final int nameSpace, final int identifier, final String dataType){
		OpcUaVariable myVar = new OpcUaVariable(channelName, nameSpace, identifier, dataType);
		subscribedVariables.add(myVar);
	}
	
	/**
	 * Same insertion rule as the string-identifier overload, but builds the variable with a
	 * numeric identifier.
	 */
	public void addOpcUaVariable(final int listIndex, final String channelName, final int nameSpace, final int identifier){
		OpcUaVariable myVar = new OpcUaVariable(channelName, nameSpace, identifier);
		subscribedVariables.add(listIndex,myVar);
	}
	
	public boolean readBoolean(final OpcUaVariable opcUaVar){
		// Boolean.TRUE.equals turns a failed read (null) or a non-Boolean value into false instead
		// of throwing.
		return Boolean.TRUE.equals(readValue(opcUaVar));
	}
	
	public boolean readBoolean(final int namespaceIndex,final String identifierStr){
		return Boolean.TRUE.equals(readValue(namespaceIndex, identifierStr));
	}
	
	public double readDouble(final OpcUaVariable opcUaVar){
		// The cast unboxes a Double, so it needs a successful read of a node whose value is a
		// Double; null or any other type throws.
		return (double)readValue(opcUaVar);
	}
	
	public double readDouble(final int namespaceIndex,final String identifierStr){
		return (double)readValue(namespaceIndex, identifierStr);
	}
	
	public int readInt(final OpcUaVariable opcUaVar){
		// Needs the node's value to arrive as an Integer, that is an Int32 node; null or other
		// types throw.
		return (int)readValue(opcUaVar);
	}
	
	public int readInt(final int namespaceIndex,final String identifierStr){
		return (int)readValue(namespaceIndex, identifierStr);
	}
	
	public String readString(final OpcUaVariable opcUaVar){
		// A failed read passes through as null, since casting null to String succeeds.
		return (String)readValue(opcUaVar);
	}
	
	public String readString(final int namespaceIndex,final String identifierStr){
		return (String)readValue(namespaceIndex, identifierStr);
	}
	
	/**
	 * Resolves the node from the variable's namespace and string identifier only; the numeric
	 * identifier field plays no part in reads.
	 */
	public Object readValue(final OpcUaVariable opcUaVar){	// use for string identifiers
		NodeId ni = getNodeIdByIdentifier(opcUaVar.getNameSpace(), opcUaVar.getIdentifierStr());
		return toObject(readNodeId(ni));
	}
	
	public Object readValue(final int namespaceIndex, final String identifierStr){ // use for string identifiers
		NodeId ni = getNodeIdByIdentifier(namespaceIndex, identifierStr);
		return toObject(readNodeId(ni));
	}
	
	// TODO
	public List<NodeId> getNodeIdsByNames(final List<String> nodeNames){
		
		return null;
	}
	
	/**
	 * Builds the NodeId locally without contacting the server, so an unknown identifier only shows
	 * up when it is read or written.
	 */
	public NodeId getNodeIdByIdentifier(final int nameSpace, final String identifier){
		return new NodeId(nameSpace, identifier);
	}
	
	/**
	 * Null when no browse name matches or when resolving the node's id fails.
	 */
	public NodeId getNodeIdByName(final String nodeName){
		Node node = getNodeByName(nodeName);
		NodeId ni = null;
		try {
			if (node != null) ni = node.getNodeId().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return ni;
	}
	
	/**
	 * Starts from the children of RootFolder and searches depth-first. The match is by substring,
	 * so "Pressure" finds a node named "Pressure_bar". Returns null if nothing matches or if
	 * browsing the root fails.
	 */
	public Node getNodeByName(final String nodeName){
		Node node = null;
		try {
			node = searchForNode(client.getAddressSpace().browse(Identifiers.RootFolder).get(), null, nodeName);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
		return node;
	}
	
	/**
	 * Returns 0 both for a node in namespace 0 and when no node matches, so callers cannot tell
	 * these cases apart from the result.
	 */
	public int getNamespaceIndexFromNode(final String nodeName){
		Node n = getNodeByName(nodeName);
		try {
			if (n != null) return n.getNodeId().get().getNamespaceIndex().intValue();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * foundNode carries a result through the recursion. Once a child subtree yields a match, each
	 * later sibling whose name does not match is browsed one level and then returns it at once,
	 * without descending further. An error on one node is printed and the loop moves on to the
	 * next sibling.
	 */
	public Node searchForNode(final List<Node> nodeList, Node foundNode, final String nodeName){
		if(foundNode == null){
			for(Node node : nodeList){
				try {
					if(!node.getBrowseName().get().getName().contains(nodeName)){
						foundNode = searchForNode(client.getAddressSpace().browse(node.getNodeId().get()).get(), foundNode, nodeName);
					} else{
						return node;
					}	
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
		    }
		} else{
			return foundNode;
		}
		return foundNode;
	}
	
	// TODO add functionality to search for nodes - should stop searching through nodes when found
	public List<Node> searchForNodes(final List<Node> nodesToSearch, List<Node> foundNodes, final List<String> namesToSearch){
		
		
		return null;
	}
	
	/**
	 * This overload and the next differ only in the kind of NodeId they build before delegating.
	 */
	public DataValue readNodeId(final int nameSpace, final String nodeId){
		NodeId ni = new NodeId(nameSpace, nodeId);
		return readNodeId(ni);
	}
	
	public DataValue readNodeId(final int nameSpace, final int identifier){
		NodeId ni = new NodeId(nameSpace, identifier);
		return readNodeId(ni);
	}
	
	/**
	 * Reads the Value attribute with maxAge 0, which asks the server for a fresh value instead of
	 * a cached one, and requests both source and server timestamps. Returns null if the future
	 * fails or is interrupted.
	 */
	public DataValue readNodeId(NodeId ni){	
		try {
			return client.readValue(0D, TimestampsToReturn.Both, ni).get();
		} catch (InterruptedException e) {
			logger.log(Log.Level.ERROR, e);
		} catch (ExecutionException e) {
			logger.log(Log.Level.ERROR, e);
		}  
		
		return null;
	}
	
	/**
	 * Wraps a single ReadValueId for the Value attribute and returns the whole response, so
	 * callers also see each result's status code; null on failure or interruption.
	 */
	public ReadResponse readNodeResponse(NodeId ni){
		ReadValueId rvi = new ReadValueId(ni,AttributeId.Value.uid(),null,null);
		try {
			return client.read(0D, TimestampsToReturn.Both, Arrays.asList(rvi)).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Serves as the probe for isConnected, since the standard root folder exists on every server.
	 */
	public DataValue getRootValue(){
		return readNodeId(Identifiers.RootFolder);
	}
	
	/**
	 * The toDataValue overload chosen by the parameter's Java type sets the encoded type.
	 * writeDouble sends a Double, writeInt an Int32 and writeFloat a Float.
	 */
	public boolean writeDouble(final int nameSpace, final String identifier, double value){
		return writeValue(nameSpace, identifier, toDataValue(value));
	}
	
	public boolean writeDouble(final OpcUaVariable opcUa, double value){
		return writeValue(opcUa, toDataValue(value));
	}
	
	public boolean writeBoolean(final int nameSpace, final String identifier, boolean value){
		return writeValue(nameSpace, identifier, toDataValue(value));
	}
	
	public boolean writeBoolean(final OpcUaVariable opcUa, boolean value){
		return writeValue(opcUa, toDataValue(value));
	}
	
	public boolean writeInt(final int nameSpace, final String identifier, int value){
		return writeValue(nameSpace, identifier, toDataValue(value));
	}
	
	public boolean writeInt(final OpcUaVariable opcUa, int value){
		return writeValue(opcUa, toDataValue(value));
	}
	
	public boolean writeString(final int nameSpace, final String identifier, String value){
		return writeValue(nameSpace, identifier, toDataValue(value));
	}
	
	public boolean writeString(final OpcUaVariable opcUa, String value){
		return writeValue(opcUa, toDataValue(value));
	}
	
	public boolean writeFloat(final int nameSpace, final String identifier, float value){
		return writeValue(nameSpace, identifier, toDataValue(value));
	}
	
	public boolean writeFloat(final OpcUaVariable opcUaVar, float value){
		return writeValue(opcUaVar, toDataValue(value));
	}
	
	/**
	 * Like the reads, resolves the target through the string identifier only.
	 */
	public boolean writeValue(final OpcUaVariable opcUa, DataValue value){
		VariableNode node = client.getAddressSpace().createVariableNode(getNodeIdByIdentifier(opcUa.getNameSpace(), opcUa.getIdentifierStr()));
		return writeToNode(node, value);
	}
	
	public boolean writeValue(final int nameSpace, final String identifier, DataValue value){
		VariableNode node = client.getAddressSpace().createVariableNode(getNodeIdByIdentifier(nameSpace, identifier));
		return writeToNode(node, value);
	}

	/**
	 * Blocks on the write. Returns true only for a Good status code; returns false for a Bad or
	 * Uncertain status and when the future fails or is interrupted.
	 */
	public boolean writeToNode(VariableNode vn, DataValue value){
		CompletableFuture<StatusCode> writeStatus = vn.writeValue(value);
		try {
			StatusCode status = writeStatus.get();
			if(status.isGood()){
				return true;
			} else{
				return false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Also false when the read fails, because toObject then yields null, which is not an instance
	 * of Boolean.
	 */
	public boolean isNodeBoolean(NodeId nodeId){
		Object o = toObject(readNodeId(nodeId));
		if(o instanceof Boolean){
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * Only Double, Float, Integer and Long count; other numeric wrappers such as Short or Byte,
	 * and failed reads, give false.
	 */
	public boolean isNodeNumeric(NodeId nodeId){
		Object o = toObject(readNodeId(nodeId));
		if(o instanceof Double || o instanceof Float || o instanceof Integer || o instanceof Long){
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * Each overload wraps the value in a Variant and leaves status and timestamps null, so the
	 * written DataValue carries only the value; this Object overload catches types without a
	 * specific overload.
	 */
	public static DataValue toDataValue(Object o){
		return new DataValue(new Variant(o),null,null,null);
	}
	
	public static DataValue toDataValue(double d){
		return new DataValue(new Variant(d),null,null,null);
	}
	
	public static DataValue toDataValue(boolean b){
		return new DataValue(new Variant(b),null,null,null);
	}
	
	public static DataValue toDataValue(int i){
		return new DataValue(new Variant(i),null,null,null);
	}
	
	public static DataValue toDataValue(float f){
		return new DataValue(new Variant(f),null,null,null);
	}
	
	public static DataValue toDataValue(long l){
		return new DataValue(new Variant(l),null,null,null);
	}
	
	public static DataValue toDataValue(String s){
		return new DataValue(new Variant(s),null,null,null);
	}
	
	public static DataValue toDataValue(short st){
		return new DataValue(new Variant(st),null,null,null);
	}
	
	// null for a read that failed
	public static Object toObject(DataValue dv){
		// Unwraps the Variant to its plain Java value, for example a Double for a Double node.
		return (dv != null) ? dv.getValue().getValue() : null;
	}
	
	// GETTER & SETTER
	public OpcUaVariable getSubscribedVariableByChannelName(final String name){
		// Linear scan. Objects.equals lets a null name match a variable whose channel name is
		// null, and duplicates resolve to the earliest entry.
		for(OpcUaVariable opcUaVar : subscribedVariables){
			if(Objects.equals(name, opcUaVar.getChannelName())){
				return opcUaVar;
			}
		}
		return null;
	}
	
	public OpcUaVariable getSubscribedVariableByIndex(final int index){
		// Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
		return subscribedVariables.get(index);
	}
	
	public List<OpcUaVariable> getSubscribedVariables(){
		// Returns the live list, so changes made through it alter this client's registrations.
		return this.subscribedVariables;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEndPointName() {
		return endPointName;
	}

	public void setEndPointName(String endPointName) {
		this.endPointName = endPointName;
	}

	public OpcUaClient getClient() {
		// Null before connect.
		return client;
	}

	public Log getLogger() {
		return logger;
	}

}
