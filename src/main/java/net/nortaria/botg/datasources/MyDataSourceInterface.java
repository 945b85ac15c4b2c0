/*
 * Contract that data sources implement: connect, check and drop a link, then add, start or stop
 * the subscription that feeds their channels.
 */
package net.nortaria.botg.datasources;

public interface MyDataSourceInterface {
  
  boolean connect();
  boolean isConnected();
  boolean disconnect();
  
  void addSubscription(String definition) throws MyDataSourceException;
  void startSubscription(boolean multithreading) throws MyDataSourceException;
  void startSubscription() throws MyDataSourceException;
  void stopSubscription();
  
  /**
   * Checked exception thrown by subscription calls that a source cannot serve.
   */
  public static class MyDataSourceException extends Exception {
    private static final long serialVersionUID = -7035320488442340276L;

    public MyDataSourceException(String message) {
      super(message);
    }
  }
}
