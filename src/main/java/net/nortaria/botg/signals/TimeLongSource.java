/*
 * Reports elapsed time as a long count of raw milliseconds or nanoseconds rather than seconds.
 */
package net.nortaria.botg.signals;

public class TimeLongSource extends TimeToValueSource {

  public TimeLongSource() {
    super(false);
  }

  public TimeLongSource(boolean nanoPrecision) {
    super(nanoPrecision);
  }

  @Override
  public Number value() {
    long td = 0;
    if (isNanoPrecision()) {
      td = System.nanoTime()-getStartTime();
    } else {
      td = System.currentTimeMillis()-getStartTime();
    }
    return td;
  }

  @Override
  public Number value(long t) {
    // No unit conversion happens here, so t must come from the same clock as the start time.
    return t-getStartTime();
  }

}
