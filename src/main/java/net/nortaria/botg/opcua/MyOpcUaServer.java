/*
 * Runs an Eclipse Milo OPC UA server whose nodes are defined before start. The setNamespace
 * methods only store definitions: the test flag, an XML path and data channels. start builds the
 * endpoint and server config and registers BotgNamespace, whose onStartup reads those fields to
 * create folders and variables. It then starts the stack and can block on a future that stop
 * completes. hasStarted and hasShutdown let stop act once per successful start.
 */
package net.nortaria.botg.opcua;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.nortaria.botg.dataparser.XMLParser;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.logger.Log;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespace;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.api.nodes.VariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.delegates.AttributeDelegate;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OPC UA server (Eclipse Milo) with the endpoint opc.tcp://&lt;hostName&gt;:12686/milo, security
 * None and anonymous access. Its own namespace (index 2) holds folders below Objects and
 * variables; the string node id of each node is its browse path joined by '/', e.g.
 * "TestFolder/Dynamic/Double".
 * 
 * The namespace is set before {@link #start(boolean)}; after {@link #stop()} it can be set anew
 * and the server started again.
 */
public class MyOpcUaServer {

	public static final int PORT = 12686;
	public static final String PATH = "/milo";
	/**
	 * The index the server assigns to this URI prefixes every node id created with newNodeId.
	 */
	private static final String NAMESPACE_URI = "urn:nortaria:botg:namespace";
	/**
	 * Folder below Objects for the channel variables, so each has the id DataChannels/<channel
	 * name>.
	 */
	private static final String CHANNEL_FOLDER = "DataChannels";

	private String hostName = "localhost";
	private OpcUaServer server = null;
	private String xmlFilePath = "";
	/**
	 * The setters keep this flag and xmlFilePath apart; BotgNamespace reads both only when the
	 * server starts up.
	 */
	private boolean testNamespace = false;
	private List<DataChannel> dataChannels = new ArrayList<DataChannel>();
	/**
	 * Completed by stop. start replaces it after each successful startup and joins it when asked
	 * to wait.
	 */
	private CompletableFuture<Void> shutdownFuture = new CompletableFuture<Void>();
	/**
	 * Set only after the stack's startup future has completed; stop checks it together with
	 * hasShutdown.
	 */
	private boolean hasStarted = false;
	private boolean hasShutdown = false;
	private Log logger = new Log();

	public MyOpcUaServer() {
	}

	public MyOpcUaServer(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * The test namespace: a writable Double at TestFolder/Dynamic/Double.
	 */
	public void setNamespace() {
		this.testNamespace = true;
		this.xmlFilePath = "";
		// Drops channels from an earlier call, so a restart shows only the test folder.
		this.dataChannels = new ArrayList<DataChannel>();
	}

	/**
	 * Folders and variables of an XML file, see README.md: Folder elements with a name, Variable
	 * elements with name, type (Boolean, Double, Float, Int32, Int64, String) and value.
	 */
	public void setNamespace(String xmlFilePath) {
		setNamespace(xmlFilePath, new ArrayList<DataChannel>());
	}

	/**
	 * The XML file's nodes (none for an empty path) plus one read-only variable
	 * DataChannels/&lt;channel name&gt; per channel, whose value is the channel's value at each read.
	 */
	public void setNamespace(String xmlFilePath, List<DataChannel> dataChannels) {
		this.testNamespace = false;
		this.xmlFilePath = xmlFilePath;
		this.dataChannels = dataChannels;
	}

	/**
	 * Starts the server with the namespace set before; returns once clients can connect, or, with
	 * waitForShutdown, once the server was stopped.
	 */
	public void start(boolean waitForShutdown) {
		try {
			// Each start creates a new temporary directory for the trust list, so trust settings
			// do not carry over between starts.
			File securityDir = Files.createTempDirectory("botg-opcua-security").toFile();
			DefaultTrustListManager trustListManager = new DefaultTrustListManager(securityDir);
			// Bind address and advertised host are both hostName; with the default localhost the
			// socket listens on loopback only.
			EndpointConfiguration endpoint = new EndpointConfiguration.Builder()
					.setBindAddress(hostName)
					.setBindPort(PORT)
					.setHostname(hostName)
					.setPath(PATH)
					.setSecurityPolicy(SecurityPolicy.None)
					.setSecurityMode(MessageSecurityMode.None)
					.addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
					.build();
			OpcUaServerConfig config = OpcUaServerConfig.builder()
					.setApplicationUri("urn:nortaria:botg:server")
					.setProductUri("urn:nortaria:botg")
					.setApplicationName(LocalizedText.english(getClass().getSimpleName()))
					.setEndpoints(Collections.singleton(endpoint))
					.setCertificateManager(new DefaultCertificateManager())
					.setTrustListManager(trustListManager)
					.setCertificateValidator(new DefaultCertificateValidator(trustListManager))
					.build();
			server = new OpcUaServer(config);
			// The namespace is registered before the stack starts, and its nodes are built from
			// the setNamespace fields as they are at this moment.
			new BotgNamespace(server).startup();
			// Blocks until the stack is bound. A failure here, such as a port in use, is logged
			// and returns without setting hasStarted, so a later stop does nothing.
			server.startup().get();
			shutdownFuture = new CompletableFuture<Void>();
			hasStarted = true;
			hasShutdown = false;
			logger.log(getClass().getName() + " started at opc.tcp://" + hostName + ":" + PORT + PATH);
		} catch (Exception e) {
			logger.log(Log.Level.ERROR, e);
			return;
		}
		if (waitForShutdown) {
			// Blocks the caller until stop completes the future, so stop has to come from another
			// thread.
			shutdownFuture.join();
		}
	}

	public void stop() {
		// Calling stop before a successful start or a second time does nothing.
		if (server != null && hasStarted && !hasShutdown) {
			try {
				server.shutdown().get();
			} catch (Exception e) {
				logger.log(Log.Level.ERROR, e);
			}
			// Set even if shutdown threw, so a waiting start is released and a new start can
			// follow.
			hasShutdown = true;
			hasStarted = false;
			shutdownFuture.complete(null);
			logger.log(getClass().getName() + " stopped");
		}
	}

	public boolean isHasStarted() {
		return hasStarted;
	}

	public boolean isHasShutdown() {
		return hasShutdown;
	}

	/**
	 * The project's namespace, built from the definitions set before start.
	 */
	private class BotgNamespace extends ManagedNamespace {

		/**
		 * Serves subscriptions for this namespace's nodes.
		 */
		private final SubscriptionModel subscriptionModel;

		BotgNamespace(OpcUaServer server) {
			super(server, NAMESPACE_URI);
			subscriptionModel = new SubscriptionModel(server, this);
		}

		@Override
		protected void onStartup() {
			super.onStartup();
			if (testNamespace) {
				// TestFolder is created first and Dynamic inside it, giving the variable the id
				// TestFolder/Dynamic/Double with the initial value 0.0.
				UaFolderNode dynamic = addFolder(addFolder(null, "TestFolder"), "Dynamic");
				addVariable(dynamic, "Double", Identifiers.Double, 0.0, true);
			}
			if (xmlFilePath != null && !xmlFilePath.isEmpty()) {
				// The document element adds no node itself; its Folder children become folders
				// below Objects.
				addXmlNodes(null, new XMLParser(xmlFilePath).parseToDOM().getDocumentElement());
			}
			if (!dataChannels.isEmpty()) {
				UaFolderNode folder = addFolder(null, CHANNEL_FOLDER);
				for (DataChannel dataChannel : dataChannels) {
					// The stored 0.0 is only a starting value; the variable is read-only for
					// clients.
					UaVariableNode node = addVariable(folder, dataChannel.getName(), Identifiers.Double, 0.0, false);
					// Each read of the value attribute calls this delegate, which returns the
					// channel's value at that moment as a double instead of the stored value.
					node.setAttributeDelegate(new AttributeDelegate() {
						@Override
						public DataValue getValue(AttributeContext context, VariableNode variableNode) {
							return new DataValue(new Variant(dataChannel.getValue().doubleValue()));
						}
					});
				}
			}
		}

		/**
		 * Visits only element children, so text, whitespace and comments between tags are ignored.
		 * A Folder recurses with the new folder as parent, a Variable becomes a writable leaf, and
		 * other tags are skipped.
		 */
		private void addXmlNodes(UaFolderNode parent, Element element) {
			NodeList children = element.getChildNodes();
			for (int c = 0; c < children.getLength(); c++) {
				if (children.item(c).getNodeType() != Node.ELEMENT_NODE) continue;
				Element child = (Element) children.item(c);
				// DOM getAttribute returns an empty string for a missing attribute, and that
				// string then becomes the node name.
				String name = child.getAttribute("name");
				if (child.getTagName().equals("Folder")) {
					addXmlNodes(addFolder(parent, name), child);
				} else if (child.getTagName().equals("Variable")) {
					String type = child.getAttribute("type");
					String value = child.getAttribute("value");
					// Boolean accepts "true" in any case and maps any other text to false. The
					// numeric types throw NumberFormatException on bad text, and an unknown type
					// throws IllegalArgumentException, which ends the walk.
					switch (type) {
						case "Boolean": addVariable(parent, name, Identifiers.Boolean, Boolean.parseBoolean(value), true); break;
						case "Double": addVariable(parent, name, Identifiers.Double, Double.parseDouble(value), true); break;
						case "Float": addVariable(parent, name, Identifiers.Float, Float.parseFloat(value), true); break;
						case "Int32": addVariable(parent, name, Identifiers.Int32, Integer.parseInt(value), true); break;
						case "Int64": addVariable(parent, name, Identifiers.Int64, Long.parseLong(value), true); break;
						case "String": addVariable(parent, name, Identifiers.String, value, true); break;
						default: throw new IllegalArgumentException("unknown variable type '" + type + "' of " + name);
					}
				}
			}
		}

		/**
		 * A folder below the parent folder, or below Objects for a null parent.
		 */
		private UaFolderNode addFolder(UaFolderNode parent, String name) {
			// A folder's id is its parent's string id plus '/' plus its name. For example, parent
			// TestFolder and name Dynamic give TestFolder/Dynamic; a top-level folder uses its
			// bare name.
			String path = parent == null ? name : parent.getNodeId().getIdentifier() + "/" + name;
			UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId(path), newQualifiedName(name), LocalizedText.english(name));
			getNodeManager().addNode(folder);
			if (parent == null) {
				// A top-level folder has no parent node to organize it. It gets an inverse
				// Organizes reference to Objects, so clients browsing Objects find it.
				folder.addReference(new Reference(folder.getNodeId(), Identifiers.Organizes, Identifiers.ObjectsFolder.expanded(), false));
			} else {
				parent.addOrganizes(folder);
			}
			return folder;
		}

		private UaVariableNode addVariable(UaFolderNode parent, String name, NodeId dataType, Object value, boolean writable) {
			// The same mask is used for the access level and the user access level, so a writable
			// node is writable for the anonymous user as well.
			int accessLevel = AccessLevel.getMask(writable ? AccessLevel.READ_WRITE : AccessLevel.READ_ONLY);
			UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
					.setNodeId(newNodeId(parent.getNodeId().getIdentifier() + "/" + name))
					.setBrowseName(newQualifiedName(name))
					.setDisplayName(LocalizedText.english(name))
					.setDataType(dataType)
					.setTypeDefinition(Identifiers.BaseDataVariableType)
					.setAccessLevel(ubyte(accessLevel))
					.setUserAccessLevel(ubyte(accessLevel))
					.build();
			// The Variant's Java type follows the parse in addXmlNodes, e.g. Long for Int64 and
			// Integer for Int32.
			node.setValue(new DataValue(new Variant(value)));
			getNodeManager().addNode(node);
			parent.addOrganizes(node);
			return node;
		}

		/**
		 * Monitored items go to the SubscriptionModel, which samples attribute values for
		 * subscribed clients. This includes the delegate-backed channel variables.
		 */
		@Override
		public void onDataItemsCreated(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsCreated(dataItems);
		}

		@Override
		public void onDataItemsModified(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsModified(dataItems);
		}

		@Override
		public void onDataItemsDeleted(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsDeleted(dataItems);
		}

		@Override
		public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
			subscriptionModel.onMonitoringModeChanged(monitoredItems);
		}
	}
}
