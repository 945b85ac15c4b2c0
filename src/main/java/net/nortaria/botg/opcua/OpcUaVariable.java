/*
 * Holds one channel: a channel name, a namespace index, and either a string or a numeric
 * identifier, plus a data-type label. String-identifier constructors leave identifier at 0.
 * Numeric ones leave identifierStr empty, and identifierStr is the field MyOpcUaClient's reads and
 * writes use.
 */
package net.nortaria.botg.opcua;

public class OpcUaVariable {

	private String channelName = ""; 
	private int nameSpace;
	private int identifier;
	private String identifierStr = "";
	/**
	 * Free-form label that no setter changes after construction; nothing in this class checks it
	 * against the node's actual type.
	 */
	private String dataType = "DOUBLE";

	public OpcUaVariable(final String channelName, final int nameSpace, final String identifierStr){
		this.channelName = channelName;
		setNameSpace(nameSpace);
		setIdentifierStr(identifierStr);
	}
	
	public OpcUaVariable(final String channelName, final int nameSpace, final String identifierStr, String dataType){
		this.channelName = channelName;
		setNameSpace(nameSpace);
		setIdentifierStr(identifierStr);
		this.dataType = dataType;
	}
	
	public OpcUaVariable(final String channelName, final int nameSpace, final int identifier){
		this.channelName = channelName;
		setNameSpace(nameSpace);
		setIdentifier(identifier);
	}
	
	public OpcUaVariable(final String channelName, final int nameSpace, final int identifier, String dataType){
		this.channelName = channelName;
		setNameSpace(nameSpace);
		setIdentifier(identifier);
		this.dataType = dataType;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(int nameSpace) {
		this.nameSpace = nameSpace;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}
	
	public String getIdentifierStr() {
		return identifierStr;
	}

	public void setIdentifierStr(String identifierStr) {
		this.identifierStr = identifierStr;
	}

	public String getDataType() {
		return dataType;
	}

}
