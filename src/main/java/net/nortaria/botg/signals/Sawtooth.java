/*
 * Produces a rising ramp over elapsed seconds that restarts every period, plus uniform random
 * noise.
 */
package net.nortaria.botg.signals;

public class Sawtooth extends TimeToValueSource {
  private double amplitude = 1.0;
  private double noise = 0.01;
  private double freq = 1.0;
  private double phase = 0.0; // currently unused

  public Sawtooth() {
    super(false);
  }

  public Sawtooth(double initAmplitude, double initNoise, double initFreq, double initPhase, boolean nanoPrecision) {
    super(nanoPrecision);
    this.amplitude = initAmplitude;
    this.noise = initNoise;
    this.freq = initFreq;
    this.phase = initPhase;
  }

  @Override
  public Number value(long t) {
    Number td = super.value(t);
    return sawtooth(td);
  }

  @Override
  public Number value() {
    Number td = super.value();
    return sawtooth(td);
  }

  private Number sawtooth(Number td) {
    // Elapsed time modulo the period 1/freq, scaled by freq, ramps from 0 to 1. With freq 2 and
    // t=1.3 s, 1.3 % 0.5 = 0.3, and 0.3 times 2 gives 0.6, which is then multiplied by the
    // amplitude.
    return this.amplitude*freq*((double)td%(1/this.freq))+this.noise*(Math.random()-0.5);
  }
}
