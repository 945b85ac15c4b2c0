/*
 * Wraps one jSerialComm serial port behind open, read and close calls, and offers a static scan
 * that probes every port on the system. The constructor binds a port by name. open applies the
 * timeout mode and baud rate and captures the input stream, and the read methods then pull bytes
 * from that stream, so open must succeed before any read or close. Reads report failures through
 * the log or return values rather than by throwing.
 */
package net.nortaria.botg.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.nortaria.botg.logger.Log;

/**
Wrapper class for a serial port device
*/
public class SerialPortDevice {
  private SerialPort serialPort = null; // generic SerialPort Device
  private InputStream inputStream = null;
  private String serialPortName = ""; // Serial port name e.g. "/dev/tty0" or "COM1"
  private int baudRate = 9600; // Baudrate for Serial port
  private int serialPortMode = SerialPort.TIMEOUT_READ_SEMI_BLOCKING;
  private Log logger = new Log();

  /**
   * Only logs the name, description and system name of each available port; no port is bound.
   */
  public SerialPortDevice() {
    SerialPort[] sps = SerialPort.getCommPorts();
    for (SerialPort sp: sps) {
      logger.log(sp.getDescriptivePortName());
      logger.append(sp.getPortDescription());
      logger.append(sp.getSystemPortName());
    }
  }

  public SerialPortDevice(String serialPortName) {
    this.serialPortName = serialPortName;
    serialPort = SerialPort.getCommPort(this.serialPortName);
  }

  public boolean open() {
    if (serialPort.openPort()) {
      // Semi-blocking mode with zero timeouts makes a read wait until at least one byte is
      // available.
      serialPort.setComPortTimeouts(this.serialPortMode, 0, 0);
      serialPort.setBaudRate(baudRate);
      inputStream = serialPort.getInputStream();
      return true;
    } else {
      return false;
    }
  }

  public boolean close() {
    try {
      // If closing the stream throws, the port itself stays open and false is returned.
      inputStream.close();
      return serialPort.closePort();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  public byte readByte() {
    try {
      // End of stream, a received 0xFF byte and an IOException all come back as -1.
      return (byte)inputStream.read();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return -1;
  }

  public byte[] readBytes(int bytesToRead) {
    byte[] buffer = new byte[bytesToRead];
    try {
      // A single read may return fewer bytes than requested, in which case the rest of the buffer
      // stays zero and only a warning is logged; an IOException makes the method return null.
      int bytesRead = inputStream.read(buffer);
      if (bytesRead!=bytesToRead) {
        logger.log(Log.Level.WARNING, "Only "+bytesRead+"/"+bytesToRead+" bytes have been read.");
      }
    } catch (IOException e) {
      e.printStackTrace();
      buffer = null;
    }
    return buffer;
  }

  public void write() {
    // not implemented
  }

  public static SerialPort scanForActiveSerialPort() {
    Log logger = new Log();
    SerialPort[] sps = SerialPort.getCommPorts();
    for (SerialPort sp: sps) {
      logger.log(sp.getDescriptivePortName());
      logger.append(sp.getPortDescription());
      logger.append(sp.getSystemPortName());
      // Each port is probed at 9600 baud in semi-blocking mode. The first port whose single read
      // yields exactly 8 bytes is returned still open, and ports that yield any other count are
      // closed.
      sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
      sp.setBaudRate(9600);
      sp.openPort();
      InputStream inputStream = sp.getInputStream();
      byte[] buffer = new byte[16];
      try {
        int bytesRead = inputStream.read(buffer);
        if (bytesRead==8) {
          logger.append(buffer.toString());
          return sp;
        }
        logger.append("not enough bytes received");
        sp.closePort();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  private int convertStringSerialModeToInt(String serialModeStr) {
    switch (serialModeStr) {
      case "TIMEOUT_NONBLOCKING": {
        return SerialPort.TIMEOUT_NONBLOCKING;
      }
      case "TIMEOUT_READ_BLOCKING": {
        return SerialPort.TIMEOUT_READ_BLOCKING;
      }
      case "TIMEOUT_READ_SEMI_BLOCKING": {
        return SerialPort.TIMEOUT_READ_SEMI_BLOCKING;
      }
      default: {
        // Unknown mode names fail at once with an unchecked exception.
        throw new RuntimeException(serialModeStr+" is not a valid SerialPort Mode qualifier");
      }
    }
  }

  public void readAndPrintByteLoop(int bytesToRead) {
    readAndPrintByteLoop(-1, bytesToRead);
  }

  public void readAndPrintByteLoop(int repeats, int bytesToRead) {
    logger.log("reading "+bytesToRead+" bytes each iteration");
    int r = 0;
    byte[] bytes = new byte[bytesToRead];
    // repeats == -1 loops forever
    while (repeats==-1 || r<repeats) {
      bytes = readBytes(bytesToRead);
      String s = new String(bytes, StandardCharsets.UTF_8);
      logger.append(s);
      if (repeats!=-1) {
        r++;
      }
    }
  }

  public SerialPort getSerialPort() {
    return serialPort;
  }

  public void setLogger(Log logger) {
    this.logger = logger;
  }
}
