/*
 * Samples a source repeatedly into a fixed-size array; each values() call overwrites and returns
 * the same array instance, filled with consecutive readings.
 */
package net.nortaria.botg.signals;

public class TimeToValueArray {
  private TimeToValueSource source = null;
  private Number[] values = null;

  public TimeToValueArray(TimeToValueSource source, int arraySize) {
    this.values = new Number[arraySize];
    this.source = source;
  }

  public Number[] values() {
    int max = this.values.length;
    for (int w=0; w<max; w++) {
      this.values[w] = this.source.value();
    }
    return this.values;
  }
}
