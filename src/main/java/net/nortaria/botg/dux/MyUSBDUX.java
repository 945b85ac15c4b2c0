/*
 * Controls a measurement device over TCP by sending it text handshake commands and collecting the
 * byte data it sends back. A TCP client buffer source receives the bytes into its data buffer. A
 * binary file buffer sink is built around that source, using folder, postfix and per-file sample
 * settings. Parameters such as channel count, sample rate and sample count go out as SET_PARAM
 * handshakes before a SEND_DATA start. The returned data is then read either in the calling thread
 * into an int array, or by a background thread that writes the buffer to one file. Continuous
 * operation runs through startLoop and stopLoop, which start and stop the source and the sink
 * together.
 */
package net.nortaria.botg.dux;

import java.io.FileOutputStream;
import java.io.IOException;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.buffersink.MyBinaryFileBufferSink;
import net.nortaria.botg.datasinks.buffersink.MyDataBufferSinkInterface;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.buffersource.MyTCPClientBufferSource;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.datatype.BufferBuilder;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;

public class MyUSBDUX {

    private MyTCPClientBufferSource bufferSource = null;
    private MyBinaryFileBufferSink bufferSink = null;
    /**
     * Written by the writer thread and read by callers polling isAsyncWriterThreadRunning, so it
     * is volatile to make a change on one thread visible on the other.
     */
    private volatile boolean isAsyncWriterThreadRunning = false;

    private Log logger = new Log();

    public MyUSBDUX(String hostAddress,
                    int port,
                    int tcpPacketSize,
                    int socketTimeout,
                    int maxBufferSize,
                    String folderPath,
                    String filePostFix,
                    int maxSamplesPerFile,
                    int maxBufferReadTimeout) throws MyDataBufferSinkInterface.MyDataBufferSinkException {

        // The sink is handed the source object itself, so the source must be created first; an
        // exception from the sink constructor propagates out of this constructor.
        bufferSource = new MyTCPClientBufferSource(-1, Accuracy.INSTANT, "TCPBUFFERSOURCE1", false, byte[].class, maxBufferSize, hostAddress, port, tcpPacketSize, socketTimeout, true);
        bufferSink = new MyBinaryFileBufferSink(bufferSource, byte[].class, -1, Accuracy.INSTANT, "BINARYBUFFERSINK", false, false, false, false, folderPath, filePostFix, maxSamplesPerFile, maxBufferReadTimeout, 2);
    }

    public boolean connect() {
        // The single & evaluates both sides, so the source still connects when the sink fails; the
        // result is true only if both succeeded.
        return bufferSink.connect() & bufferSource.connect();
    }

    public boolean disconnect() {
        // The same non-short-circuit & as in connect: both disconnects run whatever the first
        // returns.
        return bufferSink.disconnect() & bufferSource.disconnect();
    }


    public void startLoop() throws MyDataSourceInterface.MyDataSourceException, MyDataSinkInterface.MyDataSinkException {
        // The source subscribes first, the loop command goes out over its TCP client, and only
        // then does the sink start publishing; an exception from an earlier step skips the later
        // ones.
        bufferSource.startSubscription();
        sendLoopCommand();
        bufferSink.startPublishing();
    }

    public void sendHandshake(String handshake, String value) {
        // Resolves the name through convertStringToHandshake, so "SHUTDOWN" sends
        // "#HANDSHAKE#SHUTDOWN" and an unrecognized name reaches the UNDEFINED branch, which only
        // logs.
        sendHandshake(convertStringToHandshake(handshake), value);
    }

    public void sendHandshake(DUXHandshake handshake, String value) {
        // Only SET_PARAM uses value: "SR=1000" sends "#HANDSHAKE#SET_PARAM:SR=1000", while every
        // other case ignores it.
        String sendStr = "";

        switch(handshake) {
            case SEND_DATA:
                sendStr = "#HANDSHAKE#SEND_DATA";
                bufferSource.getTcpClient().sendBytes(sendStr);
                break;

            case SET_PARAM:
                sendStr = "#HANDSHAKE#SET_PARAM:" + value;
                bufferSource.getTcpClient().sendBytes(sendStr);
                break;
            case LOOP_DATA:
                // An enum's toString is its constant name, so this sends "#HANDSHAKE#LOOP_DATA".
                sendStr = "#HANDSHAKE#" + handshake.toString();
                bufferSource.getTcpClient().sendBytes(sendStr);
                break;
            case SHUTDOWN:
                sendStr = "#HANDSHAKE#SHUTDOWN";
                bufferSource.getTcpClient().sendBytes(sendStr);
                break;

            case UNDEFINED:
                logger.log(Log.Level.ERROR, "no handshake is send, message is [" + handshake.toString() + "]");
                break;
        }
    }

    /**
     * Returns as soon as the writer thread starts; poll isAsyncWriterThreadRunning to learn when
     * the file has been written. As in getMeasurement, the sample count goes out before the start
     * command.
     */
    public void getMeasurementAsync(int numberOfSamples, String filePath) {
        setNumberOfSamples(numberOfSamples);
        sendStartCommand();
        receiveAndWriteToFileAsync(filePath, true);
    }

    public void stopLoop() {
        // Stops in the reverse order of startLoop: the sink first, then the source.
        bufferSink.stopPublishing();
        bufferSource.stopSubscription();
    }

    public void flush() {
        bufferSource.getDataBuffer().flush();
    }

    public void setMaxBufferSize(int maxBufferSize) {
        // Swaps in a new byte buffer named after the source, for example
        // "Buffer[TCPBUFFERSOURCE1]" for the name set in the constructor.
        bufferSource.setDataBuffer(BufferBuilder.createByteBuffer(Buffer.class.getSimpleName() + "[" + bufferSource.getName() + "]", maxBufferSize));
    }

    public void setNumberOfChannels(int numOfChannels) {
        sendHandshake(DUXHandshake.SET_PARAM, "CH=" +  numOfChannels);
    }

    public void setSampleRate(int sampleRate) {
        sendHandshake(DUXHandshake.SET_PARAM, "SR=" + sampleRate);
    }

    public void setNumberOfSamples(long numOfSamples) {
        // For example, 500 sends "#HANDSHAKE#SET_PARAM:N=500".
        sendHandshake(DUXHandshake.SET_PARAM, "N=" + numOfSamples);
    }

    public void sendStartCommand() {
        sendHandshake(DUXHandshake.SEND_DATA, "");
    }

    public void sendLoopCommand() {
        sendHandshake(DUXHandshake.LOOP_DATA, "");
    }

    public int[] getMeasurement(int numberOfSamples) {
        setNumberOfSamples(numberOfSamples);
        sendStartCommand();
        // Blocks the calling thread until the receive call returns, then reads the buffer with the
        // same toByteArray(true) call that writeBufferToFile makes when removeElements is true.
        bufferSource.receiveDataForBuffer();
        byte[] byteAr = bufferSource.getDataBuffer().toByteArray(true);

        return ArrayUtility.bytesToInt(byteAr, 2);
    }

    private DUXHandshake convertStringToHandshake(String handshakeName) {
        DUXHandshake handshake = DUXHandshake.UNDEFINED;

        // Matching is exact and case-sensitive: a name outside the labels, such as "send_data",
        // keeps the UNDEFINED default without a log line here, though sendHandshake then logs it.
        // A null name throws NullPointerException from the String switch.
        switch(handshakeName) {
            case "SEND_DATA":
                handshake = DUXHandshake.SEND_DATA;
                break;

            case "SET_PARAM":
                handshake = DUXHandshake.SET_PARAM;
                break;

            case "LOOP_DATA":
                handshake = DUXHandshake.LOOP_DATA;
                break;

            case "SHUTDOWN":
                handshake = DUXHandshake.SHUTDOWN;
                break;

            case "UNDEFINED":
                logger.log(Log.Level.ERROR,"'" + handshakeName + "' is not a valid handshake.");
                break;
        }

        return handshake;
    }

    /**
     * An empty buffer gives only a warning and leaves no file. An I/O error is logged; both
     * return false.
     */
    public boolean writeBufferToFile(String filePath, boolean removeElements, boolean verbose) {
        int bufferElems = bufferSource.getDataBuffer().getNumOfElements();

        // The empty check comes first, so an empty buffer returns false even when removeElements
        // is false, before the exception below is reached.
        if (bufferElems < 1) {
            logger.log(Log.Level.WARNING, "buffer is empty");
            return false;
        }

        if (removeElements) {
            byte[] byteAr = bufferSource.getDataBuffer().toByteArray(true);
            if (verbose) {
                logger.log("writing " + byteAr.length + " [bytes] to " + filePath);
            }
            FileOutputStream fos = null;

            try {
                // This FileOutputStream constructor truncates an existing file, so each call
                // replaces that file's contents rather than appending to them.
                fos = new FileOutputStream(filePath);
                fos.write(byteAr);
                fos.close();
            } catch (IOException e) {
                logger.log(e);
                return false;
            }

            if(verbose) {
                // The logged size is read back from the file on disk, so it can be compared with
                // the byte count logged before writing.
                logger.log(FileUtilities.getFileBytes(filePath) + " [bytes] written to " + filePath);
            }
            return true;
        } else {
            throw new RuntimeException("method is not implemented for removeElements = FALSE");
        }
    }

    public void setFilePostFix(String filePostFix) {
        bufferSink.setFilePostFix(filePostFix);
    }

    public void setFolderPath(String folderPath) {
        bufferSink.setFolderPath(folderPath);
    }


    public void setMaxSamplesPerFile(int maxSamplesPerFile) {
        bufferSink.setMaxSamplesPerFile(maxSamplesPerFile);
    }

    public void setMaxBufferReadTimeout(int maxBufferReadTimeout) {
        bufferSink.setMaxBufferReadTimeout(maxBufferReadTimeout);
    }

    public MyTCPClientBufferSource getBufferSource() {
        return bufferSource;
    }

    public MyBinaryFileBufferSink getBufferSink() {
        return bufferSink;
    }

    /**
     * Blocks on receiving, then writes the buffer to filePath and leaves the verbose logging off;
     * the running flag is set before the thread starts and cleared when run() ends.
     */
    private class AsyncWriterThread implements Runnable {

        /**
         * The outer instance is passed in explicitly, and its private fields are reached through
         * it.
         */
        private MyUSBDUX dux= null;
        private String filePath = "";
        private boolean removeElements = true;

        public AsyncWriterThread(MyUSBDUX dux, String filePath, boolean removeElements) {
            this.dux = dux;
            this.filePath = filePath;
            this.removeElements = removeElements;
        }

        @Override
        public void run() {
            try {
                // The finally block clears the flag even when receiving or writing throws, so the
                // flag does not stay true after a failure.
                dux.bufferSource.receiveDataForBuffer();
                dux.writeBufferToFile(filePath, removeElements, false);
            } finally {
                dux.isAsyncWriterThreadRunning = false;
            }
        }
    }

    public void receiveAndWriteToFileAsync(String filePath, boolean removeElements) {
        Thread thread = new Thread(new MyUSBDUX.AsyncWriterThread(this, filePath, removeElements));
        // Set before start() so that a poll made right after this method returns cannot read false
        // before the thread has run.
        isAsyncWriterThreadRunning = true;
        thread.start();
    }

    public boolean isAsyncWriterThreadRunning() {
        return isAsyncWriterThreadRunning;
    }


    /**
     * UNDEFINED is the fallback for unmatched names; sendHandshake logs an error for it and sends
     * nothing.
     */
    public enum DUXHandshake {
        SEND_DATA,
        SET_PARAM,
        LOOP_DATA,
        SHUTDOWN,
        UNDEFINED
    }
}
