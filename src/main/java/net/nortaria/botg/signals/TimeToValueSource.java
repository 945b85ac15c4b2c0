/*
 * Base for signals driven by elapsed time. The start time is read at construction from the clock
 * that matches the precision flag, and value converts the difference to seconds for subclasses to
 * shape.
 */
package net.nortaria.botg.signals;

public abstract class TimeToValueSource {
  private long startTime = 0;
  private boolean nanoPrecision = false; // default: millisecond precision

  public TimeToValueSource(boolean nanoPrecision) {
    this.nanoPrecision = nanoPrecision;
    if (isNanoPrecision()) {
      this.startTime = System.nanoTime();
    } else {
      this.startTime = System.currentTimeMillis();
    }
  }

  public Number value(long t) {
    double td = 0.0;
    if (isNanoPrecision()) {
      // Millisecond example: a start of 1000 and t of 3500 give 2.5 seconds.
      td = (double)(t-getStartTime())/1000000000;
    } else {
      td = (double)(t-getStartTime())/1000;
    }
    return td;
  }

  public Number value() {
    double td = 0.0;
    if (isNanoPrecision()) {
      td = (System.nanoTime()-getStartTime())/1000000000.0;
    } else {
      td = (System.currentTimeMillis()-getStartTime())/1000.0;
    }
    return td;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public boolean isNanoPrecision() {
    return nanoPrecision;
  }

  public void setNanoPrecision(boolean nanoPrecision) {
    // The start time is not re-read here, so it stays on the previous clock unless setStartTime is
    // also called.
    this.nanoPrecision = nanoPrecision;
  }
}
