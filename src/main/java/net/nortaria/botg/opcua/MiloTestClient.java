/*
 * Discovers the endpoints on localhost port 4334 and connects through Milo using the first one. It
 * then prints the browse names of the whole address space from the root folder and disconnects.
 * Connection errors are printed. A browse failure is logged for that node only, and browsing
 * carries on with its siblings.
 */
package net.nortaria.botg.opcua;

import java.util.List;
import java.util.concurrent.ExecutionException;

import net.nortaria.botg.logger.Log;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.nodes.Node;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

public class MiloTestClient {
	
	private static Log logger = new Log();
	
	/**
	 * This is an instance field, so static main reads it through the instance it creates.
	 */
	private boolean printFoundEndPoints = false;

	public static void main(String[] args) {
		
		MiloTestClient mtc = new MiloTestClient();
		
		try {
			// Blocks until discovery completes, and any failure surfaces as ExecutionException.
			List<EndpointDescription> endPoints = DiscoveryClient.getEndpoints("opc.tcp://localhost:4334").get();
			if (mtc.printFoundEndPoints) {
				for (EndpointDescription ep:endPoints) {
					logger.log(Log.Level.RAW, ep.getEndpointUrl());
				}
			}
			
			OpcUaClientConfigBuilder cfg = new OpcUaClientConfigBuilder();
			// Takes the first endpoint as returned, with no choice by security policy or URL.
			cfg.setEndpoint(endPoints.get(0));
			try {
				OpcUaClient client = OpcUaClient.create(cfg.build());
				// connect and disconnect both return futures, and get blocks so browsing only
				// starts once the session is up.
				client.connect().get();
				mtc.browseNode("", client, Identifiers.RootFolder);
				client.disconnect().get();
				
			} catch (UaException e) {
				e.printStackTrace();
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Walks depth-first, logging each child and then its whole subtree before the next sibling.
	 * Indent grows by two spaces per level: a root child logs " Node=Objects" and its child logs "
	 * Node=Server".
	 */
	public void browseNode(String indent, OpcUaClient client, NodeId browseRoot) {
		try {
			List<Node> nodes = client.getAddressSpace().browse(browseRoot).get();
			for (Node node : nodes) {
				logger.log(Log.Level.RAW, indent + " Node=" + node.getBrowseName().get().getName());
				browseNode(indent + "  ", client, node.getNodeId().get());
			}

		} catch (InterruptedException | ExecutionException e) {
			// Only this node's subtree is abandoned; the caller's loop goes on with the next
			// sibling.
			logger.log(Log.Level.ERROR, "Browsing nodeId=" + browseRoot + " failed: " + e.getMessage());
		}
		
	}

}
