/*
 * Publishes a simulated sine channel through an OPC UA server sink for 100 seconds, then shuts
 * down. It stops the sink, then the source's subscription, then disconnects both.
 */
package testing.sinks;

import net.nortaria.botg.datasinks.MyOpcUaServerDataSink;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;

import org.junit.Test;

public class UnitTest_MyOpcUaServerDataSink {

    @Test
    public void testMyOpcUaServerDataSink () throws
            MyDataSourceInterface.MyDataSourceException, InterruptedException {

        // DataSource
        MySimulationDataSource simSource = new MySimulationDataSource(
                200,
                Accuracy.MILLI_SECONDS,
                "SimulationClient1",
                false,
                1.0,
                1.0
        );
        // The channel "sinus1" is set up with frequency 4 and amplitude 2, built here from
        // concatenated key=value pieces.
        simSource.addSubscription(
                "channelName=sinus1;" +
                        "signalFrequency=4;" +
                        "signalAmplitude=2");
        simSource.connect();
        simSource.startSubscription();

        // DataSink
        MyOpcUaServerDataSink uaDataSink = new MyOpcUaServerDataSink(
                simSource,
                50,
                Accuracy.MILLI_SECONDS,
                "MypOpcUaServerPublisher1",
                false,
                false,
                false,
                false,
                "127.0.0.1",
                ""
        );
        // The sink was given a sampling value of 50 while the source was given 200, both in
        // Accuracy.MILLI_SECONDS.
        uaDataSink.connect();
        uaDataSink.startPublishing();
        // Thread.sleep(100000) is 100 seconds of publishing.
        Thread.sleep(100000);
        uaDataSink.stopPublishing();

        // The subscription is stopped after publishing stops but before either side disconnects.
        simSource.stopSubscription();

        uaDataSink.disconnect();
        simSource.disconnect();
    }
}
