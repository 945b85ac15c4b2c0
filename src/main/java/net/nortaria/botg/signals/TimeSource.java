/*
 * Uses the inherited behaviour unchanged: elapsed seconds since construction, as a double.
 */
package net.nortaria.botg.signals;

public class TimeSource extends TimeToValueSource {

  public TimeSource() {
    super(false);
  }

  public TimeSource(boolean nanoPrecision) {
    super(nanoPrecision);
  }

}
