/*
 * Exposes an MPU6050 motion sensor on an I2C bus as numbered data channels: a timestamp, three
 * acceleration axes, three rotation rates and a temperature. The constructor registers the
 * channels. startSubscription runs the device's start and configuration commands and then passes
 * an observer to startObserverThread. Each observer update refills the channels from the clock or
 * the device. The channel index is also the switch key in update, so the numbering in the
 * constructor and the cases must stay in step.
 */
package net.nortaria.botg.sensors;

import net.nortaria.botg.datasources.MyI2CDataSource;
import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.i2c.sensor.MPU6050;
import net.nortaria.botg.observer.MyObserver;

/**
This is an dummy implementation and in no way complete!!!
*/
public class MyMPU6050DataSource extends MyI2CDataSource {
  private MPU6050 device = null;

  public MyMPU6050DataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, int busNumber, int deviceAddress) {
    super(samplingPeriod, accuracy, name, hasSourceTimestamp, busNumber, deviceAddress);
    // Channel 0 is registered only for millisecond or nanosecond accuracy, and its label names the
    // unit of the timestamp that update writes.
    if (accuracy==Accuracy.MILLI_SECONDS) {
      addDataChannel(0, "TIME [ms]");
    } else if (accuracy==Accuracy.NANO_SECONDS) {
      addDataChannel(0, "TIME [ns]");
    }
    addDataChannel(1, "ACC_X [g]");
    addDataChannel(2, "ACC_Y [g]");
    addDataChannel(3, "ACC_Z [g]");
    addDataChannel(4, "GYRO_X [°/s]");
    addDataChannel(5, "GYRO_Y [°/s]");
    addDataChannel(6, "GYRO_Z [°/s]");
    addDataChannel(7, "TEMP [°C]");
  }
  
  @Override
  public void startSubscription() {
    // The start commands run before the configuration commands, and both run before the observer
    // begins reading.
    device.executeStartCommands();
    device.executeConfigCommands();
    startObserverThread(new MPU6050Observer(this));
  }

  private class MPU6050Observer extends MyObserver {
    private MyMPU6050DataSource i2cSource = null;

    public MPU6050Observer(MyMPU6050DataSource i2cSource) {
      this.i2cSource = i2cSource;
    }

    @Override
    public void update() {
      // The loop bound is the registered channel count, and each index is filled from its own
      // source on every pass.
      int chNum = i2cSource.getDataChannels().size();
      Accuracy acc = i2cSource.accuracy;
      for (int c = 0; c < chNum; c++) {
        switch (c) {
          case 0:
          {
            long currentTime = 0;
            // The timestamp clock follows the source accuracy: wall-clock milliseconds or the
            // monotonic nanosecond counter, and any other accuracy writes 0.
            if (acc==Accuracy.MILLI_SECONDS) {
              currentTime = System.currentTimeMillis();
            } else if (acc==Accuracy.NANO_SECONDS) {
              currentTime = System.nanoTime();
            }
            i2cSource.dataChannels.get(0).setValue(currentTime);
            break;
          }
          case 1:
            i2cSource.dataChannels.get(1).setValue(i2cSource.device.readAccX());
            break;
          case 2:
            i2cSource.dataChannels.get(2).setValue(i2cSource.device.readAccY());
            break;
          case 3:
            i2cSource.dataChannels.get(3).setValue(i2cSource.device.readAccZ());
            break;
          case 4:
            i2cSource.dataChannels.get(4).setValue(i2cSource.device.readGyroX());
            break;
          case 5:
            i2cSource.dataChannels.get(5).setValue(i2cSource.device.readGyroY());
            break;
          case 6:
            i2cSource.dataChannels.get(6).setValue(i2cSource.device.readGyroZ());
            break;
          case 7:
            i2cSource.dataChannels.get(7).setValue(i2cSource.device.readTemp());
            break;
        }
      }
    }
  }
}
