/*
 * Writes the current value of every data channel of the sink's data source into one XML file,
 * rebuilt on each update from the publishing thread. startPublishing hands an XMLObserver to
 * startPublishingThread, and the observer fixes the file path when it is constructed, so setters
 * called later only take effect at the next start. Connection state is just whether the export
 * folder exists, checked again on every isConnected call. Only one sample per file is supported,
 * and any other maxSamplesInFiles makes every update throw.
 */
package net.nortaria.botg.datasinks;

import java.io.File;

import net.nortaria.botg.dataparser.XMLParser;
import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.observer.MyObserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MyXMLDataSink extends MyDataSink {

	private int maxSamplesInFiles = 1; // multiple samples in XML file is not yet implemented

	private String exportFolder = "."; // current folder
	private String exportName = "datachannels"; // for single sample files, the datachannels.xml name is a constant name
	private static final String EXTENSION = ".xml";

	public MyXMLDataSink(String name) {
		// Passes an empty data source name, a 100 ms sampling period and all flags off, so the
		// file defaults to datachannels.xml in the current folder.
		super("", 100, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}

	public MyXMLDataSink(String dataSourceName, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String exportFolder, String exportName) {
		super(dataSourceName, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.exportFolder = exportFolder;
		this.exportName = exportName;
	}

	public MyXMLDataSink(MyDataSource dataSource, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String exportFolder, String exportName) {
		super(dataSource, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.exportFolder = exportFolder;
		this.exportName = exportName;
	}

	@Override
	public boolean connect() {
		// only if the export folder exists, an XML file can be written
		return FileUtilities.existsFolder(exportFolder);
	}

	@Override
	public boolean disconnect() {
		logger.log(this.getClass().getName() + "'" + this.name + "'" + "is being disconnected");
		return true;
	}

	/**
	 * Delegates to connect, so the answer follows the folder: deleting it after connecting turns
	 * this false.
	 */
	@Override
	public boolean isConnected() {
		return connect();
	}
	
	/**
	 * The multiThreading flag is ignored; both start methods start the same single observer.
	 */
	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkInterface.MyDataSinkException {
		startPublishing();
	}
	
	@Override
	public void startPublishing() throws MyDataSinkInterface.MyDataSinkException {
		startPublishingThread(new XMLObserver(this));
	}

	private class XMLObserver extends MyObserver {

		private MyXMLDataSink xmlSink = null;
		private XMLParser xmlParser = null;

		public XMLObserver(MyXMLDataSink xmlSink) {
			this.xmlSink = xmlSink;
			// With exportFolder "/data" and exportName "channels" on a Unix system this gives
			// "/data/channels.xml"; the path is captured here and not re-read in update.
			final String xmlFilePath = this.xmlSink.getExportFolder() + File.separator + this.xmlSink.exportName + EXTENSION;
			xmlParser = new XMLParser(xmlFilePath);
		}

		@Override
		public void update() {
			// A fresh document is built each update, so the written content holds only the channel
			// values present at this update.
			final Document doc = xmlParser.createXmlDocument();
			final Element rootElem = xmlParser.addRootElement(doc, "DataChannels");
			// write the current sample of all DataChannels to the file
			if (xmlSink.maxSamplesInFiles == 1) {
				for (final DataChannel dc : xmlSink.dataSource.getDataChannels()) {
					// Each channel becomes a DataChannel element whose text is its value's
					// toString() and whose name attribute is the channel name.
					xmlParser.addChildElement(doc, rootElem, "DataChannel", dc.getValue().toString(), "name", dc.getName());
				}
				xmlParser.writeXmlToFile(doc);
			} else {
				// Thrown on the publishing thread.
				throw new RuntimeException("multiple samples in file is not supported yet");
			}
		}
	}

	public String getExportName() {
		return exportName;
	}

	public String getExportFolder() {
		return exportFolder;
	}

	public void setExportFolder(String exportFolder) {
		this.exportFolder = exportFolder;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public int getMaxSamplesInFiles() {
		return maxSamplesInFiles;
	}

	/**
	 * Any value other than 1 makes each later update throw instead of writing.
	 */
	public void setMaxSamplesInFiles(int maxSamplesInFiles) {
		this.maxSamplesInFiles = maxSamplesInFiles;
	}

	/**
	 * Does nothing with the definition.
	 */
	@Override
	public void addPublishing(String definition) throws MyDataSinkInterface.MyDataSinkException {
	}
}
