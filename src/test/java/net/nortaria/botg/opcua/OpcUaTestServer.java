package net.nortaria.botg.opcua;

import java.io.File;
import java.nio.file.Files;

/**
 * Test helper: the axis namespace served on 127.0.0.1:12686, and gateway configs (duration 1 ms)
 * written to files.
 */
public class OpcUaTestServer {

	public static final String ENDPOINT = "opc.tcp://127.0.0.1:12686/milo";
	public static final String CONTROLS = "EinAchserKgtMini/Controls/";

	public static MyOpcUaServer start() {
		MyOpcUaServer server = new MyOpcUaServer("127.0.0.1");
		server.setNamespace("res/EinAchserMiniOPCNamespace.xml");
		server.start(false);
		return server;
	}

	public static String gatewayConfig(File folder, String body) throws Exception {
		// createTempFile picks a unique name in the folder, so repeated calls never overwrite each
		// other.
		File file = File.createTempFile("gateway", ".xml", folder);
		Files.writeString(file.toPath(), "<MyGateway name='gw'><ConfigOptions><duration>1</duration></ConfigOptions>" + body + "</MyGateway>");
		return file.getPath();
	}
}
