/*
 * Data source whose subscription launches an external command instead of reading channels:
 * connect, isConnected and disconnect only report success. startSubscription runs processStartCmd,
 * either through CmdHandler.executeCmdAsync or through CmdHandler.execute, then pauses for
 * waitBeforeContinue when that is nonzero. No channels or observer threads are set up here.
 */
package net.nortaria.botg.datasources;

import net.nortaria.botg.filesystem.CmdHandler;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.time.TimeUtility;

public class MyExternalProcessDataSource extends MyDataSource {

  private String processStartCmd;
  private boolean startProcessAsync;
  private long waitBeforeContinue;
  
  /**
   * Defaults: no command, asynchronous start and no wait, with INSTANT accuracy and a period of 0.
   */
  public MyExternalProcessDataSource(String name) {
    super(0, Accuracy.INSTANT, name, false);
    this.processStartCmd = null;
    this.startProcessAsync = true;
    this.waitBeforeContinue = 0;
  }
  
  public MyExternalProcessDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp,
      String processStartCmd, boolean startProcessAsync, long waitBeforeContinue) {
    super(samplingPeriod, accuracy, name, hasSourceTimestamp);
    this.processStartCmd = processStartCmd;
    this.startProcessAsync = startProcessAsync;
    this.waitBeforeContinue = waitBeforeContinue;
  }
  
  /**
   * Reads the options map by key; a missing samplingPeriod or waitBeforeContinue makes
   * Integer.parseInt throw NumberFormatException, while a missing boolean key parses as false.
   * waitBeforeContinue is parsed as an int and widened to long.
   */
  public MyExternalProcessDataSource(MyGatewayConfig config) {
    this(Integer.parseInt(config.getConfigOptionMap().get("samplingPeriod")),
        Accuracy.convertFromString(config.getConfigOptionMap().get("accuracy")), 
        config.getConfigFor(), 
        Boolean.parseBoolean(config.getConfigOptionMap().get("hasSourceTimestamp")), 
        config.getConfigOptionMap().get("processStartCmd"), 
        Boolean.parseBoolean(config.getConfigOptionMap().get("startProcessAsync")),
        Integer.parseInt(config.getConfigOptionMap().get("waitBeforeContinue")));
  }
  
  
  @Override
  public boolean connect() {
    return true;
  }

  @Override
  public boolean isConnected() {
    return true;
  }

  @Override
  public boolean disconnect() {
    logger.log(getClass().getName() + "'" + name + "'" + "is being disconnected");
    return true;
  }

  @Override
  public void startSubscription(boolean multithreading) {
    // Start an external process e.g. some .jar file that shall be evaluated
    if (startProcessAsync) {
      CmdHandler.executeCmdAsync(processStartCmd);
    } else {
      CmdHandler.execute(processStartCmd, true);
    }
    
    // Do some wait if software still not running etc.
    if (this.waitBeforeContinue != 0) {
      TimeUtility.sleep(waitBeforeContinue);
    }
   
  }

  @Override
  public void startSubscription() {
    startSubscription(false);
  }

  /**
   * Extra subscriptions are not supported; every call throws.
   */
  @Override
  public void addSubscription(String definition) throws MyDataSourceException {
    throw new MyDataSourceException("this method is not implemented for " + getClass().getName());
  }

  public boolean isStartProcessAsync() {
    return startProcessAsync;
  }
  
  public String getProcessStartCmd() {
    return processStartCmd;
  }
}
