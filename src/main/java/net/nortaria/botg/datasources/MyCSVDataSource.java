package net.nortaria.botg.datasources;

import java.util.Map;

import net.nortaria.botg.dataparser.CsvParser;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;

public class MyCSVDataSource extends MyDataSource {
  private String csvFilePath = "";
  private CsvParser csvParser = null;
  private int currentRow = 0;
  
  public MyCSVDataSource(String name) {
    super(100, Accuracy.MILLI_SECONDS, name, false);
  }
  
  public MyCSVDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, String csvPath) {
    super(samplingPeriod, accuracy, name, hasSourceTimestamp);
    this.csvFilePath = csvPath;
  }
  
  @Override
  public boolean connect() {
    // check if file exits and conenction can be etablished
    if (FileUtilities.existsFile(csvFilePath)) {
      // Ini own driver
      this.csvParser = new CsvParser(csvFilePath);
      // Parsing happens once here; the observer later reads values from this parsed result instead
      // of going back to the file.
      this.csvParser.parseCsvToDoubleArrays();
      
      int i = 0;
      // With a source timestamp, channel 0 is reserved for it and the CSV columns start at index
      // 1.
      if (this.hasSourceTimestamp) {
        addDataChannel(i, "Source Timestamp " + accuracy);
        i++;
      }
      
      // Channels follow the iteration order of the parser's result map, and update() depends on
      // walking that map in the same order.
      for (Map.Entry<String, Object[]> entry : this.csvParser.getResultData().entrySet()) {
        addDataChannel(i, entry.getKey());
        i++;
      }
      
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isConnected() {
    if (this.csvParser == null || this.csvParser.getResultData() == null) {
      return false;
    } else if (this.csvParser.getResultData().isEmpty()) {
      return false;
    } 
    return true;
  }

  @Override
  public boolean disconnect() {
    // The observers stop and the channels go, so a later connect() builds them anew; the parser
    // object and currentRow stay set.
    logger.log(getClass().getName() + "'" + name + "'" + "is being disconnected");

    stopSubscription();
    this.dataChannels.clear();
    this.csvParser.cleanResults();
    
    return true;
  }
  
  /**
   * Start the subscription and run the observer thread. Connection has to be build first
   * before subscription can be started.
   */
  @SuppressWarnings("unused")
  @Override
  public void startSubscription(boolean multiThreading) {
    // Start observer thread for the subscription and initialize monitoring items
    startObserverThread(new CsvObserver(this));
  }
  
  @Override
  public void startSubscription() {
    startSubscription(false);
  }

  @Override
  public void addSubscription(String definition) throws MyDataSourceException {
    throw new MyDataSourceException("this method is not implemented for " + getClass().getName());
  }
  
  public int getCurrentRow() {
    return currentRow;
  }

  public void setCurrentRow(int currentRow) {
    this.currentRow = currentRow;
  }
  
  public String getCsvFilePath() {
    return csvFilePath;
  }

  public void setCsvFilePath(String csvFilePath) {
    this.csvFilePath = csvFilePath;
  }
  
  /**
   * Each tick writes one CSV row into the data channels and then moves on to the next row.
   */
  private class CsvObserver extends MyObserver {
    private MyCSVDataSource csvSource = null;
    
    public CsvObserver(MyCSVDataSource csvSource) {
      this.csvSource = csvSource;
    }
    
    @Override
    public void update() {

      // currentTime is filled in by every branch except UNDEFINED, which leaves it at 0.
      long currentTime = 0L;
      switch (csvSource.accuracy) {
      case NANO_SECONDS:
        currentTime = System.nanoTime();
        break;
      case MILLI_SECONDS:
        currentTime = System.currentTimeMillis();
        break;
      case INSTANT:
        currentTime = System.nanoTime(); 
        break;
      case UNDEFINED:
        csvSource.logger.log(Log.Level.ERROR, "undefined accuracy definition cannot be resolved.");
        break;
      default:
        currentTime = System.currentTimeMillis();
        break;
      }
      
      int i = 0;
      
      // With a source timestamp, channel 0 gets the time and the columns start at index 1, as in
      // connect().
      if (csvSource.hasSourceTimestamp) {
        csvSource.dataChannels.get(i).setValue(currentTime);
        i++;
      }
      for (Map.Entry<String, Object[]> entry : csvSource.csvParser.getResultData().entrySet()) {
        // Each cell is cast to Number, so a non-numeric cell throws ClassCastException.
        csvSource.dataChannels.get(i).setValue((Number)entry.getValue()[csvSource.getCurrentRow()]);
        i++;
      }

      // go to next row in CSV, roll over to first row after the last one
      csvSource.setCurrentRow(csvSource.getCurrentRow() + 1);
      if (csvSource.getCurrentRow() >= csvSource.csvParser.getNumberOfRows()) {
        csvSource.setCurrentRow(0);
      }
      
      
    }
  }
}
