package net.nortaria.botg.gateway.datatypes;

import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.datatype.DataChannel;

/**
 * A Buffer associated with a DataChannel
 *
 */
public class DataChannelBuffer extends Buffer<Number> {
	
	/**
	 * Fixed version id for serialized buffers.
	 */
	private static final long serialVersionUID = 1000L;
	
	private DataChannel dataChannel = null;
	
	

	/**
	 * Constructor for DataChannelBuffer.
	 * Creates a Buffer with data from and information about a DataChannel.
	 * 
	 * 
	 * @param maxSize: The maximum size of the Buffer
	 * @param fairness: The fair option for the core Buffer
	 * @param dataChannel: The DataChannel associated with the Buffer
	 */
	public DataChannelBuffer(final int maxSize, final boolean fairness, final DataChannel dataChannel) {
		// maxSize and fairness go unchanged to the Buffer constructor.
		super(maxSize, fairness);
		// The channel is stored as given and never replaced, so a null here stays null.
		this.dataChannel = dataChannel;
	}

	
	/**
	 * Returns the Datachannel associated with this Buffer
	 * 
	 * @return The DataChannel object
	 */
	public DataChannel getDataChannel() {
		return dataChannel;
	}
	
}
