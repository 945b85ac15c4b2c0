/*
 * Builds a chain of three stages: a simulation source producing one channel, a channel buffer
 * source fed from that channel, and a binary file sink writing the buffered data. The buffer
 * source gets its data in two ways: it reads the simulation's channel object directly, and it has
 * an observer on the simulation's first observer thread. The test ends in an endless loop that
 * prints the buffer contents.
 */
package testing.buffer;

import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.buffersink.MyBinaryFileBufferSink;
import net.nortaria.botg.datasinks.buffersink.MyDataBufferSinkInterface;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.datasources.buffersource.MyDataChannelBufferSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.observer.ObserverThread;

import org.junit.Test;

public class UnitTest_MyDataChannelBufferSource {

    /**
     * Output directory handed to the binary file sink.
     */
    private static final String FOLDER = "C:\\Users\\jdoe\\Downloads\\test\\";

    @Test
    public void test1 () throws
            MyDataSourceInterface.MyDataSourceException,
            MyDataBufferSinkInterface.MyDataBufferSinkException,
            MyDataSinkInterface.MyDataSinkException {

        // Create
        MySimulationDataSource simSource = new MySimulationDataSource(
                25000000,
                Accuracy.NANO_SECONDS,
                "SimSource1",
                false,
                5.0,
                1.0);
        // The channel description is one string of key=value pairs separated by semicolons. Here
        // it names the channel CH1 and sets its signal frequency and amplitude.
        simSource.addSubscription("channelName=CH1;signalFrequency=0.1;signalAmplitude=10");

        simSource.connect();
        // Only one subscription has been added, so the channel and observer thread taken at index
        // 0 below are the only ones this test has set up.
        simSource.startSubscription();

        // BufferSource
        MyDataChannelBufferSource bufSource = new MyDataChannelBufferSource(
                25000000, Accuracy.NANO_SECONDS, "BufSource1", false,
                250,
                simSource.getDataChannel(0)
        );

        ((ObserverThread) simSource.getObserverThreads().get(0))
                .addObserver(bufSource.createObserver());

        // Before this, bufSource's observer was attached to the first element of
        // getObserverThreads(). The cast to ObserverThread throws ClassCastException if that
        // element has another type. This sink then reads from bufSource, not from simSource.
        MyBinaryFileBufferSink bsi = new MyBinaryFileBufferSink(
                bufSource,
                Number.class,
                -1,
                Accuracy.INSTANT,
                "BINARYBUFFERSINK",
                false,
                false,
                false,
                false,
                FOLDER,
                "test1",
                2500,
                5000,
                1);

        // Connect and start
        bsi.connect();
        bsi.startPublishing();

        // The loop never exits. It prints the buffer source's contents over and over while the
        // sink runs.
        while (true) {
            System.out.println(bufSource.getDataBuffer().toString());
        }
    }
}
