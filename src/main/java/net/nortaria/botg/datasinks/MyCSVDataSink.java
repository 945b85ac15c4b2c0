/*
 * Writes the current channel values of a data source to CSV files, one line per update. The sink's
 * publishing thread drives a single CSVObserver. On its first update, and after each rollover, it
 * opens a new file and writes a header built by getHeader. Each update then appends one line of
 * values, optionally prefixed with a sink timestamp. The open file lives in the shared fw and bw
 * fields, so openTxtFile, addLineToOpenTxtFile and closeTxtFile must run in that order. The
 * convert methods are separate whole-file helpers that reopen the file for every line through
 * addLineToTxtFile.
 */
package net.nortaria.botg.datasinks;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;

public class MyCSVDataSink extends MyDataSink {
	
	/*	Using the append boolean value set to true, we can append a FileWriter object to an existing file, and the append mode insert 
	 *  new content at the end of the existing file, rather than create a new file.
	 */
	private FileWriter fw = null;
	/**
	 * fw and bw hold the file opened by openTxtFile until closeTxtFile. addLineToTxtFile uses its
	 * own local writers and leaves these fields untouched.
	 */
	private BufferedWriter bw = null;
	
	/**
	 * The observer prefixes this directly to the file name without adding a separator, so a folder
	 * must end with one. An empty string writes to the current folder, e.g.
	 * "<millis>_<postfix>.csv".
	 */
	private String logFolder = "";
	private String logFilePostFix = "";
	private String logFileExtension = ".csv";
	/**
	 * The observer compares its own line counter against this value. On reaching it, the file is
	 * closed and the next update opens a new one.
	 */
	private int maxSamplesInFile = 1000000;		// create new log file every maxSamplesInFile samples
	/**
	 * Passed as the precision argument to the data source's getDataChannelValuesAsString.
	 */
	private int decimalPrecision = 3;
	
	public MyCSVDataSink(String name) {
		super("", 50, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}

	public MyCSVDataSink(String dataSourceName, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp,	// MyDataSink
			boolean acquireDataChannelsAfterPublishing,
			String logFolder, String logFilePostFix, String logFileExtension, int maxSamplesInFile, int decimalPrecision) {
		super(dataSourceName, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.logFolder = logFolder;
		this.logFilePostFix = logFilePostFix;
		this.logFileExtension = logFileExtension;
		this.maxSamplesInFile = maxSamplesInFile;
		this.decimalPrecision = decimalPrecision;
	}
	
	public MyCSVDataSink(MyDataSource dataSource, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp,	// MyDataSink
			boolean acquireDataChannelsAfterPublishing,
			String logFolder, String logFilePostFix, String logFileExtension, int maxSamplesInFile, int decimalPrecision) {
		super(dataSource, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.logFolder = logFolder;		
		this.logFilePostFix = logFilePostFix;
		this.logFileExtension = logFileExtension;
		this.maxSamplesInFile = maxSamplesInFile;
		this.decimalPrecision = decimalPrecision;
	}

	@Override
	public boolean connect() {
		// No file is opened here; the first observer update opens it.
		return this.isConnected();		// MyCSVDataSink is always connected to file system if logFolder is existing
	}

	@Override
	public boolean isConnected() {
		if(FileUtilities.existsFolder(logFolder)) {
			logger.log(this.getClass().getName()+" '"+this.name+"' is connected to filesystem and logFolder '"+logFolder+"' exists");
			return true;
		}
		// A folder that does not exist still counts as connected when the name is empty, because
		// writes then go to the current folder.
		if(logFolder.contentEquals("")) {
			logger.log(this.getClass().getName()+" '"+this.name+"' is connected to filesystem and logging is done to current folder");
			return true;	// current folder
		}
		else {
			logger.log(Log.Level.ERROR, "logFolder '"+logFolder+"' could not be found, data will not be logged in specified file.");
			return false;
		}
	}

	@Override
	public boolean disconnect() {
		logger.log(this.getClass().getName()+"'"+this.name+"'"+"is being disconnected");
		return true;
	}
	
	@Override
	public void startPublishing() throws MyDataSinkException {
		this.startPublishing(false);		
	}

	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkException {
		if(multiThreading) {
			logger.log(Log.Level.WARNING, "multiThreading is not possible for "+this.getClass().getName());
		}
		// Only one observer is started, since every line goes through the single shared writer
		// pair.
		this.startPublishingThread(new CSVObserver(this));		// always use file writer as observer
		
	}

	@Override
	public void addPublishing(String definition) throws MyDataSinkException {
		throw new MyDataSinkException("method is not implemented for "+this.getClass().getName());
	}

	/**
	 * Treats the array as [column][row] and takes the row count from the first column. Each row j
	 * joins array[i][j] across columns with ", ". The header call does not append, so an existing
	 * file is truncated. Example: {{1,2},{3,4}} writes "1.0, 3.0" and then "2.0, 4.0".
	 */
	public void convert2DArrayToCsv(double[][] array, String csvHeader, String csvPath) {
			
		int amountColumns = 	array.length;
		int amountRows = 		array[0].length;
		
		// Clear text file and add header:
		addLineToTxtFile(csvPath, csvHeader);
		
		if(amountRows > 0 && amountColumns > 0) {
			// Convert Data to CSV:
			for(int j=0; j<amountRows; j++) {
				String dataStr = "";
				for(int i=0; i<amountColumns; i++) {
					if(dataStr.contentEquals("")) {
						dataStr = dataStr + Double.toString(array[i][j]);
				} else {
					dataStr = dataStr + ", " + Double.toString(array[i][j]);
				}	
			}
			addLineToTxtFile(csvPath, dataStr, true);
		}
		
		}		
	}

	/**
	 * Writes each list element unchanged as its own line after the header, which truncates the
	 * file first.
	 */
	public void convertListToCsv(List<String> list, String csvHeader, String csvPath) {
		
		int listCount = list.size();
		
		// Clear text file and add header:
		addLineToTxtFile(csvPath, csvHeader);
		
		if(listCount > 0) {
			// Convert Data to CSV:
			for(int i=0; i<listCount; i++) {
				addLineToTxtFile(csvPath, list.get(i), true);
			}
		}
	}
	
	/**
	 * Each element of listArray must be an ArrayList<String> holding one column, and the row count
	 * comes from the first list. Row i joins the i-th entries in array order. Example:
	 * {["a","b"],["1","2"]} with ";" writes "a;1" and then "b;2".
	 */
	public void convertListsToCsv(Object[] listArray, String csvHeader, String csvPath, String delimiter) {

		ArrayList<String> arrayList = (ArrayList<String>) listArray[0];
		int listCount = arrayList.size();
		
		// Clear text file and add header:
		addLineToTxtFile(csvPath, csvHeader);
		
		if(listCount > 0) {
			// Convert Data to CSV:
			for(int i=0; i<listCount; i++) {
				String dataStr = "";
				for(Object list : listArray) {
					arrayList = (ArrayList<String>) list;
					if(dataStr == "") {
						dataStr = arrayList.get(i);
					} else {
						dataStr = dataStr + delimiter + arrayList.get(i);
					}
				}
				addLineToTxtFile(csvPath, dataStr, true);
			}
		}
	}
	
	public void convertListsToCsv(Object[] listArray, String csvHeader, String csvPath) {
		convertListsToCsv(listArray, csvHeader, csvPath, ";");		// use default delimeter between data
	}
	
	/**
	 * Opens, writes line plus "\n" and closes the file on every call. With append false the file
	 * is replaced. Returns false if either the write or the close throws an IOException.
	 */
	public boolean addLineToTxtFile(String filePath, String line, boolean append) {
		
		boolean success = false;
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try {
		    fw = new FileWriter(filePath, append);
		    bw = new BufferedWriter(fw);
		    bw.write(line+"\n");
		    success = true;
		} catch (IOException e) {
		    e.printStackTrace();
		    success = false;
		} finally {
		    try {  			    
		        if (bw != null) bw.close();
		        if (fw != null) fw.close();
		    }	catch (IOException ex) {
		        ex.printStackTrace();
		        success = false;
		    }
		  }
		
		return success;
	}
	
	public boolean addLineToTxtFile(String filePath, String line) {
		return this.addLineToTxtFile(filePath, line, false);
	}
	
	/**
	 * Opens into the shared fields, so a file opened earlier and not closed is no longer
	 * referenced. The header is flushed immediately so it reaches the file before any sample.
	 */
	public boolean openTxtFile(String filePath, String header, boolean append) {
		
		boolean success = false;
		fw = null;
		bw = null;
		
		try {
		    fw = new FileWriter(filePath, append);
		    bw = new BufferedWriter(fw);
		    bw.write(header+"\n");
		    bw.flush();
		    success = true;
		} catch (IOException e) {
		    e.printStackTrace();
		    success = false;
		}
		
		return success;
	}
	
	/**
	 * Requires a successful openTxtFile first. Flushing after each line keeps written samples in
	 * the file even if closeTxtFile never runs.
	 */
	public boolean addLineToOpenTxtFile(String line) {
		boolean success = false;
		
		try {
			bw.write(line+"\n");
			bw.flush();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		

		return success;
	}
	
	/**
	 * Returns true when nothing is open. The fields keep their closed writers until the next
	 * openTxtFile replaces them.
	 */
	public boolean closeTxtFile() {
		boolean success = true;
		
		try {
	        if (bw != null) bw.close();
	        if (fw != null) fw.close();
	        
	    }	catch (IOException ex) {
	        ex.printStackTrace();
	        success = false;
	    }
		
		logger.log(Log.Level.INFO, this.getClass().getName()+": closed text file");
		
		return success;
	}
	
	/**
	 * Column order is: optional sink timestamp, then the source's first channel when
	 * hasSampleTimestamp is set, then the remaining channel names. Without hasSourceTimestamp,
	 * names containing "source" in any case are dropped. Example: channels ["ts","Source
	 * Time","x"], with only hasSampleTimestamp set, give "ts;x".
	 */
	public String getHeader() {
		List<String> valueNameList = this.dataSource.getDataChannelNameList();
		String header = "";
		
		if(this.hasSinkTimestamp) {
			header = "Sink Timestamp (CSV) "+accuracy+";";
		}
		
		if(this.hasSampleTimestamp) {
			header += this.dataSource.getDataChannelNameList().get(0)+";";	// first element of value name list is timestamp
		}
		
		// The sample timestamp column is written above, so the loops start after it.
		if(this.hasSourceTimestamp) {
			for(int i=(this.hasSampleTimestamp ? 1 : 0); i< valueNameList.size(); i++) {
				header += valueNameList.get(i)+";";
			}
		} else {
			for(int i=(this.hasSampleTimestamp ? 1 : 0); i< valueNameList.size(); i++) {
				if(!valueNameList.get(i).toLowerCase().contains("source")) {
					header += valueNameList.get(i)+";";
				}
			}
		}
		
		// Every column above ends with ";", so dropping the last character removes only the
		// trailing separator.
		header = header.substring(0, header.length() - 1);	// remove last semicolon in header line
				
		return header;
	}
	
	public String getLogFolder() {
		return logFolder;
	}

	public void setLogFolder(String logFolder) {
		this.logFolder = logFolder;
	}

	public String getLogFilePostFix() {
		return logFilePostFix;
	}

	public void setLogFilePostFix(String logFilePostFix) {
		this.logFilePostFix = logFilePostFix;
	}

	public String getLogFileExtension() {
		return logFileExtension;
	}

	public void setLogFileExtension(String logFileExtension) {
		this.logFileExtension = logFileExtension;
	}

	public int getMaxSamplesInFile() {
		return maxSamplesInFile;
	}

	public void setMaxSamplesInFile(int maxSamplesInFile) {
		this.maxSamplesInFile = maxSamplesInFile;
	}

	public int getDecimalPrecision() {
		return decimalPrecision;
	}

	public void setDecimalPrecision(int decimalPrecision) {
		this.decimalPrecision = decimalPrecision;
	}

	public class CSVObserver extends MyObserver {
		
		private MyCSVDataSink csvDataSink = null;
		/**
		 * openFile says whether the shared writer currently holds a file. writeCount counts the
		 * lines written to that file.
		 */
		boolean openFile = false;
		int writeCount = 0;
		
		CSVObserver(MyCSVDataSink csvDataSink) {
			super();
			this.csvDataSink = csvDataSink;
		}
		
		@Override
		public void update() {
			if(!this.openFile) {
				
				String filePath = this.csvDataSink.logFolder+System.currentTimeMillis()+"_"+this.csvDataSink.logFilePostFix+this.csvDataSink.logFileExtension;	// logFolder + current millis + "_" + postfix + extension
				// A file that could not be opened is tried again on the next update.
				this.openFile = this.csvDataSink.openTxtFile(filePath, this.csvDataSink.getHeader(), true);
				if(!this.openFile) return;
			}
			
			// The whole row comes from the data source as one string, so this sink only prepends
			// its own timestamp.
			String values = this.csvDataSink.dataSource.getDataChannelValuesAsString(false, this.csvDataSink.decimalPrecision);
			
			if(!this.csvDataSink.hasSinkTimestamp) {		// no timestamp is needed from csv sink
				this.csvDataSink.addLineToOpenTxtFile(values);
			}
			else {
				// Add timestamp:
				switch(this.csvDataSink.accuracy) {
					case INSTANT:
					case NANO_SECONDS:
						this.csvDataSink.addLineToOpenTxtFile(System.nanoTime()+";"+values);
						break;
					case MILLI_SECONDS:
						this.csvDataSink.addLineToOpenTxtFile(System.currentTimeMillis()+";"+values);
						break;
					case UNDEFINED:
					default:
						break;
				}
			}
			
			// Example with maxSamplesInFile 3: the third line closes the file, and the fourth
			// update opens a new file under a new millisecond name. The equality test means a
			// limit of zero or below is never reached, so one file is used throughout.
			writeCount++;
			if(writeCount == this.csvDataSink.maxSamplesInFile) {		// check if a new file needs to be created
				this.csvDataSink.closeTxtFile();
				this.openFile = false;
				writeCount = 0;
			}
		}
	}
}
