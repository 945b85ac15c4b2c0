/*
 * Base for data sources that holds sampling settings, an ordered list of DataChannel values and
 * the observer threads that refresh them. A subclass fills dataChannels in connect() and then
 * calls startObserverThread, which builds a thread from accuracy and samplingPeriod, attaches the
 * observers and keeps the thread so stopSubscription can stop it. Callers read the values by
 * index, by name or as joined strings, and printAllChannels logs them on a timer. Channels copied
 * from another source are the same DataChannel objects, so both sources see each value that is
 * set.
 */
package net.nortaria.botg.datasources;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.math.Round;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.observer.ObserverThread;
import net.nortaria.botg.observer.ObserverThreadBuilder;

public abstract class MyDataSource implements MyDataSourceInterface {

  // Data
  protected String name = "";
  protected int samplingPeriod = 0;
  protected Accuracy accuracy = Accuracy.UNDEFINED;
  protected boolean hasSourceTimestamp = false;
  /**
   * Order is meaningful: subclasses place channels by index and fill them by the same position,
   * and every reader below walks the list in this order.
   */
  protected List<DataChannel> dataChannels = new ArrayList<DataChannel>();
  
  // Thread
  protected List<ObserverThread> observerThreads = new ArrayList<ObserverThread>();
  
  // Logger
  protected Log logger = new Log();
  
  /**
   * The name is set after delegating because this(...) must come first; it becomes the class name
   * plus a random UUID in brackets, so two unnamed sources get different names.
   */
  public MyDataSource() {
    this(100, Accuracy.MILLI_SECONDS, "", false);
    this.name = getClass().getName() + "[" + UUID.randomUUID() + "]";
  }
  
  public MyDataSource(int samplingPeriod, Accuracy accuracy) {
    this(samplingPeriod, accuracy, "", false);
    this.name = getClass().getName() + "[" + UUID.randomUUID() + "]";
  }
  
  public MyDataSource(int samplingPeriod, Accuracy accuracy, String name) {
    this(samplingPeriod, accuracy, name, false);
  }
  
  public MyDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp) {
    this.samplingPeriod = samplingPeriod;
    this.accuracy = accuracy;
    this.name = name;
    this.hasSourceTimestamp = hasSourceTimestamp;
  }
  
  /**
   * Each thread ever started is stopped, but none is removed from observerThreads, so the list and
   * the count shown by toString keep growing across start and stop cycles.
   */
  @Override
  public void stopSubscription() {
    for (ObserverThread observerThread : observerThreads) {
      observerThread.stopThread();
    }
  }
  
  /**
   * The thread name joins the source name with a fresh UUID; the thread is started before it is
   * recorded, and the INFO log shows the period next to the accuracy.
   */
  public void startObserverThread(MyObserver observer) {
    ObserverThread observerThread = ObserverThreadBuilder.createObserverThread(accuracy, 
        samplingPeriod, this.name + " Observer Thread [" + UUID.randomUUID() + "]");
    observerThread.addObserver(observer);
    observerThread.startThread();
    addObserverThread(observerThread);
    logger.log(Log.Level.INFO, "started " + observerThread.getName() + " with " + samplingPeriod + " " + accuracy);
  }
  
  /**
   * Same as the single-observer version, except that all the given observers are attached to one
   * shared thread.
   */
  public void startObserverThread(List<MyObserver> observerList) {
    ObserverThread observerThread = ObserverThreadBuilder.createObserverThread(accuracy, 
        samplingPeriod, this.name + " Observer Thread [" + UUID.randomUUID() + "]");
    for (MyObserver observer : observerList) {
      observerThread.addObserver(observer);
    }
    observerThread.startThread();
    addObserverThread(observerThread);
    logger.log(Log.Level.INFO, "started " + observerThread.getName() + " with " + samplingPeriod + " " + accuracy);
  }
  
  /**
   * Logs every channel as 'name --> value' each samplePeriod milliseconds until more than duration
   * whole seconds have passed; with async the same loop runs on a new thread and the call returns
   * at once, otherwise the caller blocks.
   */
  public void printAllChannels(int samplePeriod, int duration, boolean async) {
    logger.log("display " + DataChannel.class.getSimpleName() + " subscription for " + name + ":");
    
    if (async) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          long lastTime = 0;
          long currentTime = 0;
          double diff = 0;
          double sleepWithHoldFactor = 0.9;
          long safetyDiffTimeUnits = 1; // system differences
          
          lastTime = System.currentTimeMillis();
          int currentDuration = 0;
          final long startTime = System.currentTimeMillis();
          do {
            currentTime = System.currentTimeMillis();
            // Prints once at least samplePeriod ms have passed since the last print: with 100, a
            // gap of exactly 100 passes because 100 > 99.
            if (currentTime - lastTime > samplePeriod - safetyDiffTimeUnits) {
              
              try {
                for (DataChannel dc : dataChannels) {
                  logger.append(dc.getName() + " --> " + dc.getValue());
                }
                logger.append("");
              } catch (NullPointerException npe) {
                logger.log(Log.Level.ERROR,npe); 
              }
              lastTime = System.currentTimeMillis();
              
            } else {
              // Sleeps only 90% of the remaining time so the next check lands just before the
              // period ends: with a 100 ms period and 40 ms elapsed, diff is 59 and the sleep is
              // 53 ms.
              diff = samplePeriod - safetyDiffTimeUnits - (currentTime - lastTime);
              try {
                Thread.sleep((long) (diff * sleepWithHoldFactor));
              } catch (InterruptedException e) {
                logger.log(Log.Level.ERROR, e);
              }
            }
            // Integer division truncates before Math.round, so the value is whole seconds; with
            // duration 2 the loop ends only once 3000 ms have passed.
            currentDuration = Math.round((System.currentTimeMillis() - startTime) / 1000); 
          } while (currentDuration <= duration);       
        }
      }).start();
      
    } else {
      // Blocking copy of the loop above, run on the caller's thread.
      long lastTime = 0;
      long currentTime = 0;
      double diff = 0;
      double sleepWithHoldFactor = 0.9;
      long safetyDiffTimeUnits = 1; // system differences
      
      lastTime = System.currentTimeMillis();
      int currentDuration = 0;
      final long startTime = System.currentTimeMillis();
      do {
        currentTime = System.currentTimeMillis();
        if (currentTime - lastTime > samplePeriod - safetyDiffTimeUnits) {
          
          try {
            for (DataChannel dc : dataChannels) {
              logger.append(dc.getName() + " --> " + dc.getValue());
            }
            logger.append("");
          } catch (NullPointerException npe) {
            logger.log(Log.Level.ERROR,npe); 
          }
          lastTime = System.currentTimeMillis();
          
        } else {
          diff = samplePeriod - safetyDiffTimeUnits - (currentTime - lastTime);
          try {
            Thread.sleep((long) (diff * sleepWithHoldFactor));
          } catch (InterruptedException e) {
            logger.log(Log.Level.ERROR, e);
          }
        }
        currentDuration = Math.round((System.currentTimeMillis() - startTime) / 1000); 
      } while (currentDuration <= duration);   
    }
  }
  
  public String getDataChannelValuesAsString() {
    return getDataChannelValuesAsString(false);
  }
  
  public String getDataChannelValuesAsString(boolean withNames) {
    return getDataChannelValuesAsString(withNames, -1);
  }
  
  /**
   * A decimalPrecision other than -1 takes the first branch, which rounds each value and ignores
   * withNames; -1 keeps the raw values from getDataChannelValuesAsStringArray.
   */
  public String getDataChannelValuesAsString(boolean withNames, int decimalPrecision) {
    String s = null;
    String[] data = null;
    
    if(decimalPrecision != -1) {
      int numOfDataChannels = this.dataChannels.size();
      data = new String[numOfDataChannels];
      for (int d = 0; d < numOfDataChannels; d++) {
        data[d] = "" + Round.roundToDecimals(this.dataChannels.get(d).getValue(), decimalPrecision);
      }
      return String.join(";", data);
    } 
    
    data = getDataChannelValuesAsStringArray();
    if (withNames) {
      String[] channelNames = getDataChannelNames();
      // Pairs start at index 1, so channel 0 is left out; with fewer than two channels s stays
      // null and null is returned. Example: channels t, a, b give 'a --> 1; b --> 2'.
      for (int i = 1; i < channelNames.length; i++) {
        if (s == null) 
          s = channelNames[i] + " --> " + data[i];
        else 
          s += "; " + channelNames[i] + " --> " + data[i];
      }
      return s;
    } else {
      return String.join(";", data);
    }
  }
  
  /**
   * Each value becomes text by string concatenation, so a null value turns into 'null' instead of
   * failing.
   */
  public String[] getDataChannelValuesAsStringArray() {
    int numOfDataChannels = this.dataChannels.size();
    String[] data = new String[numOfDataChannels];
    
    for (int d = 0; d < numOfDataChannels; d++) {
      data[d] = "" + this.dataChannels.get(d).getValue();
    }
    
    return data;
  }
  
  public Number[] getDataChannelValues() {
    int numOfDataChannels = this.dataChannels.size();
    Number[] data = new Number[numOfDataChannels];
    
    for (int d = 0; d < numOfDataChannels; d++) {
      data[d] = this.dataChannels.get(d).getValue();
    }
    
    return data;
  }
  
  public void addDataChannel(DataChannel dc) {
    this.dataChannels.add(dc);
  }
  
  public void addDataChannel(String channelName) {
    this.dataChannels.add(new DataChannel(channelName));
  }
  
  /**
   * Inserts at index and shifts later channels right; index must lie between 0 and the current
   * size, or the list throws IndexOutOfBoundsException.
   */
  public void addDataChannel(int index, String channelName) {
    this.dataChannels.add(index, new DataChannel(channelName));
  }
  
  /**
   * Adds the other source's DataChannel objects themselves, not copies, so values set there show
   * up here.
   */
  public void addDataChannels(MyDataSource dataSource) {
    int numOfDataChannels = dataSource.getDataChannelSize();
    
    for (int i = 0; i < numOfDataChannels; i++) {
      addDataChannel(dataSource.getDataChannels().get(i));
    }
  }

  /**
   * The channel matched by name is added together with the channel just before it, if there is
   * one. indexTimestamp starts at -1, so it stays one behind the loop position.
   */
  public void addDataChannel(MyDataSource dataSource, String channelName) {
    int indexTimestamp = -1;
    for (DataChannel dc : dataSource.getDataChannels()) {
      if (dc.getName().equals(channelName)) {
        // channel preceding the matched one
        if (indexTimestamp >= 0) addDataChannel(dataSource.getDataChannels().get(indexTimestamp));
        // data point the channel needed
        addDataChannel(dc);
        // Only the first channel with that name is used; if none matches, nothing is added.
        break;
      }
      indexTimestamp++;
    }
  }
  
  
  //----------------------------------------------------------------------------------------------------------/
  /**
   * ###################################### Setter & Getter ##################################################
   */
  //----------------------------------------------------------------------------------------------------------/
  
  
  public int getSamplingPeriod() {
    return samplingPeriod;
  }

  public void setSamplingPeriod(int samplingPeriod) {
    this.samplingPeriod = samplingPeriod;
  }

  public Accuracy getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(Accuracy accuracy) {
    this.accuracy = accuracy;
  }

  public DataChannel getDataChannel(int index) {
    return dataChannels.get(index);
  }
  
  public String getChannelName(int index) {
    return dataChannels.get(index).getName();
  }
  
  /**
   * i starts at -1 and is raised before each store, so the names land at positions 0 to size-1.
   */
  public String[] getDataChannelNames() {
    String[] channelNames = new String[getDataChannelSize()];
    int i = -1;
    for (DataChannel dc : dataChannels) {
      i++;
      channelNames[i] = dc.getName();
    }
    return channelNames;
  }
  
  /**
   * Example: channels a and b give '[a;b;]', with a trailing separator; no channels give '[]'.
   */
  public String getDataChannelNameStr() {
    String str = "[";
    for (DataChannel dc : dataChannels) {
      str += dc.getName() + ";";
    }
    str += "]";
    return str;
  }
  
  public List<String> getDataChannelNameList() {
    List<String> channelNames = new ArrayList<String>();
    for (DataChannel dc : dataChannels) {
      channelNames.add(dc.getName());
    }
    return channelNames;
  }
  
  /**
   * Returns the first channel whose name matches exactly, or null when none does.
   */
  public DataChannel getDataChannelByName(String name) {
    for (DataChannel dc : dataChannels) {
      if(dc.getName().contentEquals(name)) {
        return dc;
      }
    }
    
    return null;
  }
  
  public List<ObserverThread> getObserverThreads() {
    return observerThreads;
  }
  
  public void addObserverThread(ObserverThread observerThread) {
    this.observerThreads.add(observerThread);
  }
  
  /**
   * Returns the live list, so changes made by the caller alter this source's channels.
   */
  public List<DataChannel> getDataChannels() {
    return dataChannels;
  }

  /**
   * Replaces the list reference itself; the given list is shared, not copied.
   */
  public void setDataChannels(List<DataChannel> dataChannels) {
    this.dataChannels = dataChannels;
  }
  
  public int getDataChannelSize() {
    return dataChannels.size();
  }

  public String getName() {
    return name;
  }
  
  /**
   * The channel line uses getDataChannelValuesAsString(true), so it omits channel 0 and shows
   * 'null' when there are fewer than two channels.
   */
  @Override
  public String toString() {
    String s = name + " with\n";
    s += "\tsamplingPeriod " + accuracy + ": " + samplingPeriod + "\n";
    s += "\thasSourceTimestamp: " + hasSourceTimestamp + "\n";
    s += "\t" + DataChannel.class.getSimpleName() + "[" + getDataChannelSize() 
      + "]: " + getDataChannelValuesAsString(true) + "\n";
    s += "\tobserverThreads: " + observerThreads.size() + "\n";
    return s;
  }
}
