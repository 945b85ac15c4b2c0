/*
 * Produces a sine wave over elapsed seconds and adds uniform random noise on each call.
 */
package net.nortaria.botg.signals;

public class NoisySinus extends TimeToValueSource {
  private double amplitude = 1.0;
  private double noise = 0.01;
  private double freq = 1.0;
  private double phase = 0.0;

  public NoisySinus() {
    this(1.0, 0.01, 1.0, 0.0, false);
  }

  public NoisySinus(double initAmplitude, double initNoise, double initFreq, double initPhase) {
    this(initAmplitude, initNoise, initFreq, initPhase, false);
  }

  public NoisySinus(double initAmplitude, double initNoise, double initFreq, double initPhase, boolean nanoPrecision) {
    super(nanoPrecision);
    this.amplitude = initAmplitude;
    this.noise = initNoise;
    this.freq = initFreq;
    this.phase = initPhase;
  }

  @Override
  public Number value(long t) {
    Number td = super.value(t);
    return noisySine(td);
  }

  @Override
  public Number value() {
    Number td = super.value();
    return noisySine(td);
  }

  private Number noisySine(Number td) {
    // Phase is in degrees: a phase of 90 adds π/2, so at t=0 with amplitude 1 the value is 1 plus
    // noise. The noise term lies in [-noise/2, noise/2).
    return amplitude*Math.sin(2*Math.PI*td.doubleValue()*freq+2*Math.PI*phase/360)+noise*(Math.random()-0.5);
  }
}
