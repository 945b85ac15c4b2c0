/*
 * Writes samples read from a data buffer into a series of raw binary files, one open file at a
 * time. startPublishing picks an observer by the sink's element type: Number buffers are converted
 * number by number to bytes, byte[] buffers are written as they come, and any other type is only
 * logged with no thread started. Each observer opens a file on its first update, appends what the
 * buffer yields, and closes it once the sample count exceeds maxSamplesPerFile or no data has
 * arrived for longer than maxBufferReadTimeout ms; the next update then opens a new file.
 * Connecting only checks the folder.
 */
package net.nortaria.botg.datasinks.buffersink;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasources.buffersource.MyDataBufferSource;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;

public class MyBinaryFileBufferSink extends MyDataBufferSink {

	/**
	 * Concatenated directly with the timestamp, with no separator added: "logs/" names files
	 * inside logs, while "logs" prefixes the file name with it.
	 */
	private String folderPath = "";
	private String filePostFix = ""; // append after timestamp

	private static final String BIN_EXTENSION = ".bin";

	/**
	 * A file is closed only when the count goes strictly above this, so it can hold up to one
	 * buffer read more than this many samples.
	 */
	private int maxSamplesPerFile = 1000000;
	/**
	 * In milliseconds.
	 */
	private int maxBufferReadTimeout = 1000; // if reading of Buffer does not produce new messages within this time frame, the file is closed

	/**
	 * Used only by the byte[] observer to turn a byte count into a sample count; as an integer
	 * divisor it must not be 0.
	 */
	private int sampleDepth = 1; // sample depth of one sample in Bytes, e.g. double has 8 Bytes

	public MyBinaryFileBufferSink() throws MyDataBufferSinkException {
		super();
	}

	public MyBinaryFileBufferSink(MyDataBufferSource<?> bufferSource, Class<?> type, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataBuffersAfterPublishing, String folderPath, String filePostFix, int maxSamplesPerFile, int maxBufferReadTimeout, int sampleDepth) throws MyDataBufferSinkException {
		super(bufferSource, type, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataBuffersAfterPublishing);
		this.folderPath = folderPath;
		this.filePostFix = filePostFix;
		this.maxSamplesPerFile = maxSamplesPerFile;
		this.maxBufferReadTimeout = maxBufferReadTimeout;
		this.sampleDepth = sampleDepth;
	}

	@Override
	public void startPublishing() throws MyDataSinkInterface.MyDataSinkException {
		startPublishing(false);
	}

	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkInterface.MyDataSinkException {
		// Compares classes exactly, so a type of Integer.class does not match Number.class and
		// falls into the error branch.
		if (getType().equals(Number.class)) {
			startPublishingThread(new BinaryFileNumberBufferObserver(this));
		} else if (getType().equals(byte[].class)) {
			startPublishingThread(new BinaryFileByteArrayBufferObserver(this));
		} else {
			logger.log(Log.Level.ERROR, 
					"Did not find a corresponding " + MyObserver.class.getSimpleName() + 
					" for " + Buffer.class.getSimpleName() + 
					" [" + getType().getSimpleName() + "]");
		}
	}

	private class BinaryFileNumberBufferObserver extends MyObserver {

		private MyBinaryFileBufferSink bufferSink = null;

		private FileOutputStream fos = null;
		/**
		 * Kept across updates, so the same stream stays open from one update to the next until a
		 * close condition is met.
		 */
		boolean openFile = false;
		int sampleCount = 0;
		long lastRead = System.currentTimeMillis();

		public BinaryFileNumberBufferObserver(MyBinaryFileBufferSink bufferSink) {
			this.bufferSink = bufferSink;
		}

		@Override
		public void update() {
			if (!openFile) {
				// open file
				String filePath = bufferSink.folderPath + System.currentTimeMillis() + "_" + bufferSink.filePostFix + BIN_EXTENSION;
				try {
					fos = new FileOutputStream(filePath);
				} catch (FileNotFoundException e) {
					bufferSink.logger.log(e);
					// the buffer keeps its data and the next update tries again
					return;
				}
				// Restarting the timer here makes the read timeout count from the file's opening,
				// not from the previous file's last data.
				openFile = true;
				sampleCount = 0;
				lastRead = System.currentTimeMillis();
			}

			// get data
			Number[] numberAr = bufferSink.getBufferSource().getDataBuffer().toNumberArray(true);
			byte[] byteAr = null;
			if (numberAr.length > 0) {
				// write to binary file
				for (Number n : numberAr) {
					byteAr = ArrayUtility.convertNumberToBytes(n);
					// A failed write is logged and the loop goes on; the number is still counted
					// in sampleCount.
					try {
						fos.write(byteAr);
					} catch (IOException e) {
						bufferSink.logger.log(e);
					}
				}
				// Advanced only when data arrived, so empty updates let the time since the last
				// read grow toward the timeout.
				lastRead = System.currentTimeMillis();
				sampleCount += numberAr.length;
			}

			// With the default limit, a count of 999999 plus a read of 5 gives 1000004 and closes
			// the file; with a 1000 ms timeout, 1500 ms without data closes it even if it is
			// empty.
			if (sampleCount > bufferSink.maxSamplesPerFile || (System.currentTimeMillis() - lastRead) > bufferSink.maxBufferReadTimeout) {
				// close file
				try {
					fos.close();
				} catch (IOException e) {
					bufferSink.logger.log(e);
				}
				// Clearing openFile makes the next update create a file with a new timestamp.
				openFile = false;
				sampleCount = 0;
				lastRead = System.currentTimeMillis();
			}
		}
	}

	private class BinaryFileByteArrayBufferObserver extends MyObserver {

		private MyBinaryFileBufferSink bufferSink = null;

		private FileOutputStream fos = null;
		boolean openFile = false;
		int sampleCount = 0;
		long lastRead = System.currentTimeMillis();

		public BinaryFileByteArrayBufferObserver(MyBinaryFileBufferSink bufferSink) {
			this.bufferSink = bufferSink;
		}

		@Override
		public void update() {
			if (!openFile) {
				// open file
				String filePath = bufferSink.folderPath + System.currentTimeMillis() + "_" + bufferSink.filePostFix + BIN_EXTENSION;
				try {
					fos = new FileOutputStream(filePath);
				} catch (FileNotFoundException e) {
					bufferSink.logger.log(e);
					// Returning before the read leaves the buffer untouched for the next attempt.
					return;
				}
				openFile = true;
				sampleCount = 0;
				lastRead = System.currentTimeMillis();
			}

			// get data
			byte[] byteAr = bufferSink.getBufferSource().getDataBuffer().toByteArray(true);
			if (byteAr != null && byteAr.length > 0) {
				// write to binary file
				try {
					fos.write(byteAr);
				} catch (IOException e) {
					bufferSink.logger.log(e);
				}
				lastRead = System.currentTimeMillis();
				// 80 bytes with sampleDepth 8 count as 10 samples; leftover bytes from the integer
				// division are not counted.
				sampleCount += (byteAr.length / bufferSink.sampleDepth);
			}

			if (sampleCount > bufferSink.maxSamplesPerFile || (System.currentTimeMillis() - lastRead) > bufferSink.maxBufferReadTimeout) {
				// close file
				try {
					fos.close();
				} catch (IOException e) {
					bufferSink.logger.log(e);
				}
				openFile = false;
				sampleCount = 0;
				lastRead = System.currentTimeMillis();
			}
		}

	}

	@Override
	public void addPublishing(String definition) throws MyDataSinkInterface.MyDataSinkException {
	}

	/**
	 * Delegates to isConnected, so each call also logs the folder state.
	 */
	@Override
	public boolean connect() {
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		if (FileUtilities.existsFolder(folderPath)) {
			logger.log(getClass().getName() + " '" + name + "' is connected to filesystem and folderPath '" + folderPath + "' exists");
			return true;
		} else if (folderPath.contentEquals("")) {
			logger.log(getClass().getName() + " '" + name + "' is connected to filesystem and logging is done to current folder");
			return true;
		}
		logger.log(Log.Level.ERROR, "folderPath '" + folderPath + "' could not be found, data will not be logged in specified file.");
		return false;
	}

	@Override
	public boolean disconnect() {
		return true;
	}

	public String getFolderPath() {
		return folderPath;
	}

	/**
	 * Observers read folderPath, filePostFix and the limits from the sink on each update, so
	 * changes apply while publishing, and the name changes from the next file opened.
	 */
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFilePostFix() {
		return filePostFix;
	}

	public void setFilePostFix(String filePostFix) {
		this.filePostFix = filePostFix;
	}

	public int getMaxSamplesPerFile() {
		return maxSamplesPerFile;
	}

	public void setMaxSamplesPerFile(int maxSamplesPerFile) {
		this.maxSamplesPerFile = maxSamplesPerFile;
	}

	public int getMaxBufferReadTimeout() {
		return maxBufferReadTimeout;
	}

	public void setMaxBufferReadTimeout(int maxBufferReadTimeout) {
		this.maxBufferReadTimeout = maxBufferReadTimeout;
	}

	public int getSampleDepth() {
		return sampleDepth;
	}

	public void setSampleDepth(int sampleDepth) {
		this.sampleDepth = sampleDepth;
	}

}
