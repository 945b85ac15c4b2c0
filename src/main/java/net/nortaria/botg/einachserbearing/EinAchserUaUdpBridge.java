/*
 * Relays UDP text requests to an OPC UA server. It first connects the OPC UA client, then waits up
 * to 30 s for a handshake datagram from one client. After that it loops through a state machine:
 * each datagram is parsed as a read or write of a node, given by namespace index and identifier,
 * and read results are sent back to the sender. The states share recStr and info, so the read and
 * write states always work on the datagram last received in the idle state. A failed socket check
 * or an unknown write type leads to state 500, which disconnects both sides and returns.
 */
package net.nortaria.botg.einachserbearing;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.nortaria.botg.logger.Log;
import net.nortaria.botg.logger.Log.Level;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.OpcUaVariable;
import net.nortaria.botg.socket.SimpleUDPServer;
import net.nortaria.botg.socket.SimpleUDPServer.ClientInfo;

public class EinAchserUaUdpBridge {
	private static final String CODESYS_UA_ENDPOINT = "opc.tcp://169.254.138.100:4840";
	private static final int UDP_PORT = 2020;
	private static final int UDP_BUFFER = 1024;
	/**
	 * Appears only in the warning logged for an unrecognised request; parsing relies on the
	 * regular expressions in the idle state, not on this text.
	 */
	private static final String UA_UDP_MESSAGE_FORMAT = "NS=<namespaceid>;ID=<identifier>;VAL=<newvariablevalue>;TYPE=<datatype(DOUBLE/FLOAT/BOOLEAN/STRING/INT)";
	
	private SimpleUDPServer udpServer = null;
	private MyOpcUaClient uaClient = null;
	private boolean isRunning = false;
	/**
	 * Milliseconds each idle receive waits; when it expires, the loop goes to the socket check in
	 * state 100 rather than ending.
	 */
	private int timeoutTime = 10000;
	private Log logger = new Log();
	
	
	/**
	 * @param args port, buffer, opcuaendpoint
	 */
	public static void main(String[] args) {
		int udpPort, udpBuffer;
		String opcuaEndpoint;
		EinAchserUaUdpBridge bridge;
		// Three or more arguments start the bridge with the first three, none uses the defaults,
		// and one or two only print usage; a non-numeric port or buffer makes parseInt throw out
		// of main.
		if (args.length>2) {			
			udpPort = Integer.parseInt(args[0]);
			udpBuffer = Integer.parseInt(args[1]);
			opcuaEndpoint = args[2];
			bridge = new EinAchserUaUdpBridge(udpPort, udpBuffer, opcuaEndpoint);
			bridge.startUdpUaBridge();
		} else if (args.length == 0){
			bridge = new EinAchserUaUdpBridge(UDP_PORT, UDP_BUFFER, CODESYS_UA_ENDPOINT);
			bridge.startUdpUaBridge();
		} else {
			new Log().log(Level.CONFIG, "usage: > java - jar EinAchserBearingControl.jar <udpserver-port> <udpserver-buffer> <opcua-server-endpoint>");
			new Log().log(Level.APPEND, "\texample: > java - jar EinAchserBearingControl.jar 2020 1024 opc.tcp://169.254.138.100:4840");
		}
	}


	/**
	 * Only builds the server and client objects; the OPC UA connection is made later in
	 * startUdpUaBridge, and isRunning is set so the request loop runs.
	 */
	public EinAchserUaUdpBridge(int udpPort, int udpBuffer, String opcuaEndpoint) {
		this.udpServer = new SimpleUDPServer(udpPort, udpBuffer);
		this.uaClient = new MyOpcUaClient(opcuaEndpoint);
		this.isRunning = true;
	}
	
	
	public void startUdpUaBridge() {
		// try to connect to UA Server
		if (!this.uaClient.connect()) {
			this.logger.log(Level.ERROR, 
					"Could not connect to OPCUA Server '" +
					this.uaClient.getIpAddress() + ":" +
					this.uaClient.getPort());
			return;
		}
		this.logger.log(Level.INFO, "UA Client connected succesfully.");
		
		String recStr = "";
		String[] splitStr = null;
		String namespaceIndex = "";
		String identifier = "";
		String value = "";
		String type = "";
		OpcUaVariable opcUaVar = null;
		ClientInfo info = null;
		
		// do handshake first
		int state = 0;
		try {
			this.logger.log(Level.INFO, "Server is waiting for client Handshake...");
			// info keeps the sender's address, which every later reply uses; a wait longer than 30
			// s throws SocketTimeoutException and ends the bridge.
			info = udpServer.receiveClientInfo(30000);
			// contains allows text around the marker, so "#HANDSHAKE#START\n" is accepted.
			if (info.getClientData().contains("#HANDSHAKE#START")) {
				this.logger.log(Level.INFO, "Server received correct Handshake: " + info.getClientData().trim());
				this.logger.log(Level.INFO, "Sending Confirmation to Client.");
				try {
					udpServer.sendStr("#HANDSHAKE#CONFIRMATION", info, false);
				} catch (UnknownHostException e) {
					this.logger.log(Level.ERROR, e);
					this.logger.log(Level.APPEND, "");
					this.logger.log(Level.APPEND, "Could not reach client '" +info.toString()+ "'");
					this.logger.log(Level.APPEND, "UA-UDP Bridge will be shutdown. Check your client side!");
					return;
				}
				this.logger.log(Level.APPEND, "Starting UA-UDP bridge now");
				state = 0;
			} else {
				this.logger.log(Level.INFO, "Server received wrong Handshake: " + info.getClientData().trim());
				this.logger.log(Level.APPEND, "UA-UDP Bridge will be shutdown. Check your client side!");
				return;
			}
		} catch (SocketTimeoutException ste) {
			this.logger.log(Level.ERROR, ste);
			this.logger.log(Level.APPEND, "");
			this.logger.log(Level.APPEND, "No Client connected within 30s, UA-UDP Bridge will be shutdown. Check your client side!");
			return;
		}  
		
		
		/**************************************************************
		 * state machine
		 * State 0 - IDLE		wait for request or timeout	--> State 1, 2 or 100
		 * State 1 - t-READ		process read request 	--> state 0
		 * State 2 - t-WRITE	process write request 	--> state 0, 100 or 500
		 * State 100 - t-TO		process timeout		--> state 0 or 500
		 * State 500 - t-ERR	system error		--> shutdown
		 **************************************************************
		 */
		while (true) {
			if(!isRunning) {
				this.logger.log(Level.INFO, "UA-UDP Bridge terminated.");
				return;
			}
			switch (state) {
				case 0: {// IDLE state
					try {
						info = this.udpServer.receiveClientInfo(timeoutTime);
						
						// Example: "NS=4;ID=Speed;VAL=1.5;TYPE=DOUBLE" matches the write pattern,
						// while "NS=4; ID=Speed;" matches only the read pattern, whose final
						// semicolon is optional.
						recStr = info.getClientData();
						
						// the fields are read by position below, so they must stand in the order of the format
						if (recStr.matches("(?s)\\s*NS=[^;]*;\\s*ID=[^;]*;\\s*VAL=[^;]*;\\s*TYPE=.*")) {
							this.logger.log(Level.INFO, "WRITE REQUEST '" + recStr.trim() + "'");
							state = 2;
						} else if (recStr.matches("\\s*NS=[^;]*;\\s*ID=[^;]*;?\\s*")) {
							this.logger.log(Level.INFO, "READ REQUEST '" + recStr.trim() + "'");
							state = 1;
						} else {
							this.logger.log(Level.WARNING, "UNKNOWN REQUEST '" + recStr.trim() + "'");
							this.logger.log(Level.APPEND, "Request Format must adhere to '" + UA_UDP_MESSAGE_FORMAT + "'");
							this.logger.log(Level.APPEND, "Check your client side communication");
							state = 100;
						}
					} catch (SocketTimeoutException ste) {
						this.logger.log(Level.ERROR, ste);
						this.logger.log(Level.APPEND, "");
						this.logger.log(Level.APPEND, "checking for connectivity...");
						state = 100;
					} 
				}; break;
					
				
				case 1: try {// process READ Request
					// split drops trailing empty strings, so "NS=2;ID=Speed;" gives ["NS=2",
					// "ID=Speed"]; the regex already excluded semicolons inside the fields.
					splitStr = recStr.split(";");
					namespaceIndex = splitStr[0].replace("NS=", "").trim();
					identifier = splitStr[1].replace("ID=", "").trim();
					
					// A namespace such as "abc" makes parseInt throw NumberFormatException, caught
					// below as a move to state 100.
					opcUaVar = new OpcUaVariable("", Integer.parseInt(namespaceIndex), identifier);
					
					// null when the read failed
					Object readObj = this.uaClient.readValue(opcUaVar);
					this.logger.log(Level.INFO, "Reading Node 'ns="+namespaceIndex+";id="+identifier+"' --> " + readObj);
					try {
						// String concatenation turns a failed (null) read into the reply
						// "VAL=null".
						this.udpServer.sendStr("VAL=" + readObj, info, false);
					} catch (UnknownHostException e) {
						this.logger.log(Level.ERROR, e);
						state = 100;
					}
					state = 0;
				} catch (NumberFormatException nfe) {
					this.logger.log(Level.ERROR, nfe);
					state = 100;
				}; break;
				
				
				case 2: try {// process WRITE Request
					// Example: "NS=2;ID=Speed;VAL=1.5;TYPE=DOUBLE" gives namespace "2", identifier
					// "Speed", value "1.5" and type "DOUBLE".
					splitStr = recStr.split(";");
					namespaceIndex = splitStr[0].replace("NS=", "").trim();
					identifier = splitStr[1].replace("ID=", "").trim();
					value = splitStr[2].replace("VAL=", "").trim();
					type = splitStr[3].replace("TYPE=", "").trim();
					
					opcUaVar = new OpcUaVariable("", Integer.parseInt(namespaceIndex), identifier);
					
					// The type match is case-sensitive, so "double" falls to default and shuts the
					// bridge down.
					switch (type) {
						case "DOUBLE": {
							if (this.uaClient.writeDouble(opcUaVar, Double.parseDouble(value))) {
								state = 0;
							} else {
								this.logger.log(Level.ERROR, "writing to Node 'ns="+namespaceIndex+";id="+identifier+"' failed. Check datatype or connectivity.");
								state = 100;
							}
						}; break;
						case "BOOLEAN": {
							// Only the exact text "1" writes true; "true" or "0" both write false.
							if (this.uaClient.writeBoolean(opcUaVar, value.equals("1"))) {
								state = 0;
							} else {
								this.logger.log(Level.ERROR, "writing to Node 'ns="+namespaceIndex+";id="+identifier+"' failed. Check connectivity or datatype.");
								state = 100;
							}
						}; break;
						case "FLOAT": {
							if (this.uaClient.writeFloat(opcUaVar, Float.parseFloat(value))) {
								state = 0;
							} else {
								this.logger.log(Level.ERROR, "writing to Node 'ns="+namespaceIndex+";id="+identifier+"' failed. Check connectivity or datatype.");
								state = 100;
							}
						}; break;
						case "STRING": {
							if (this.uaClient.writeString(opcUaVar, value)) {
								state = 0;
							} else {
								this.logger.log(Level.ERROR, "writing to Node 'ns="+namespaceIndex+";id="+identifier+"' failed. Check datatype or connectivity.");
								state = 100;
							}
						}; break;
						case "INT": case "INTEGER": {
							// A value like "1.5" is not an int, so parseInt throws and the request
							// ends in state 100 without a write.
							if (this.uaClient.writeInt(opcUaVar, Integer.parseInt(value))) {
								state = 0;
							} else {
								this.logger.log(Level.ERROR, "writing to Node 'ns="+namespaceIndex+";id="+identifier+"' failed. Check connectivity or datatype.");
								state = 100;
							}
						}; break;
						// An unknown type ends the bridge, unlike a failed write or a bad number,
						// which only go through the socket check.
						default: {
							this.logger.log(Level.ERROR, "unknown data type for writing to OPCUA Server.");
							state = 500;
						}
					}
				} catch (NumberFormatException nfe) {
					this.logger.log(Level.ERROR, nfe);
					state = 100;
				}; break;
				
				case 100: { // process TIMEOUT
					// check socket
					if(!this.udpServer.isSocketOk()) {
						this.logger.log(Level.ERROR, "UDP Sockets are not OK, restart application!");
						state = 500;
					} else {
						this.logger.log(Level.APPEND, "Continue Listening for requests over UA-UDP bridge");
						state = 0;
					}
				}; break;
				
				case 500: { // process SYSTEMERROR
					this.logger.log(Level.ERROR, "clients are being shutdown.");
					// Both connections are closed before return ends the method; there is no way
					// back into the loop.
					this.uaClient.disconnect();
					this.udpServer.close();
					return;
				}
			}
		}
	}

}
