/*
 * Walks the address space recursively from a node down to its leaves. For each leaf it appends the
 * leaf's identifier to the logger. When onlyNumericNodes is set, only leaves that are numeric or
 * boolean are written.
 */
package net.nortaria.botg.opcua;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.client.api.nodes.Node;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class MyOpcUaBrowsingClient extends MyOpcUaClient {
	
	List<UaNode> browsedNodes = new ArrayList<UaNode>();
	
	// settings
	private boolean onlyNumericNodes = true;
	private boolean onlyChangingNodes = true;
	private long minChangingPeriod = 3000;

	public MyOpcUaBrowsingClient(String ip, int port) {
		super(ip, port);
	}
	
	public MyOpcUaBrowsingClient(String endpointName) {
		super(endpointName);
	}
	
	/**
	 * A null argument starts the walk at the root folder. A node counts as a leaf when browsing it
	 * returns no children.
	 */
	public void getNodesRecursively(NodeId nodeId) {
		if (nodeId == null) {
			nodeId = Identifiers.RootFolder;
		}
		
		try {
			List<Node> nodes = getClient().getAddressSpace().browse(nodeId).get();
			if (nodes.size() > 0) {
				for (Node node:nodes) {
					getNodesRecursively(node.getNodeId().get());
				}
			} else {
				// With the filter on, other leaves produce no output. With it off, every leaf is
				// written and the numeric or boolean ones are tagged.
				if (onlyNumericNodes) {
					if (isNodeNumeric(nodeId) || isNodeBoolean(nodeId)) {
						getLogger().append(nodeId.getIdentifier().toString());
						getLogger().append("\t--> leaf node, node is numeric");
					}
				} else {
					getLogger().append(nodeId.getIdentifier().toString());
					getLogger().append("\t--> leaf node", true);
					if (isNodeNumeric(nodeId) || isNodeBoolean(nodeId)) {
						getLogger().append(", node is numeric");

					}
				}
			}
		} catch (InterruptedException e) {
			// An interrupted or failed browse is printed, and only that subtree is skipped.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
	}

}
