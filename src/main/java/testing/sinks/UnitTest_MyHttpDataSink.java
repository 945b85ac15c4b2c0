/*
 * Feeds a simulated sine channel into an HTTP data sink and lets it publish for a fixed time.
 */
package testing.sinks;

import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.MyHTTPDataSink;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;

import org.junit.Test;

public class UnitTest_MyHttpDataSink {

    @Test
    public void testMyHTTPDataSink () throws
            MyDataSourceInterface.MyDataSourceException,
            MyDataSinkInterface.MyDataSinkException,
            InterruptedException {

        // DataSource
        MySimulationDataSource simDataSource = new MySimulationDataSource(
                100,
                Accuracy.MILLI_SECONDS,
                "MySimulationDataSource1",
                false,
                10.0,
                1.0
        );
        // The channel is named SINUS-CH1 and uses frequency 10 and amplitude 2.5.
        simDataSource.addSubscription(
                "channelName=SINUS-CH1;signalFrequency=10;signalAmplitude=2.5");
        simDataSource.connect();
        simDataSource.startSubscription();

        // DataSink
        MyHTTPDataSink mhp = new MyHTTPDataSink(
                simDataSource,
                200,
                Accuracy.MILLI_SECONDS,
                "MyHttpPublisher-1",
                false,
                false,
                false,
                false,
                4040
        );

        // Run
        mhp.connect();
        // The sink is connected before publishing starts. The HTTP sink was given port 4040 in its
        // constructor.
        mhp.startPublishing();

        // Thread.sleep(5000) keeps the test thread alive for 5 seconds while the sink publishes.
        // The test method returns after that.
        Thread.sleep(5000);
    }
}
