/*
 * Declares double-valued readings for a given timestamp or for the current time.
 */
package net.nortaria.botg.signals;

public interface TimeToValueInterface {
  double value(long t);
  double value();
}
