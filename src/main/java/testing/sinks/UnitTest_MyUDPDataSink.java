/*
 * Does a UDP round trip. A simulation source feeds a UDP client sink, a UDP server source receives
 * on the same port number, and a CSV sink writes what was received. The client sink's
 * startPublishing runs on its own thread while the main thread builds the receiving side. After a
 * long sleep, every part is stopped and then every part is disconnected.
 */
package testing.sinks;

import net.nortaria.botg.datasinks.MyCSVDataSink;
import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.MyUDPClientDataSink;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.datasources.MyUDPServerDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;

import org.junit.Test;

public class UnitTest_MyUDPDataSink {

    @Test
    public void testMyUDPDataSink() throws
            MyDataSourceInterface.MyDataSourceException,
            MyDataSinkInterface.MyDataSinkException,
            InterruptedException {

        // Create DataSource for testing
        MySimulationDataSource simSource = new MySimulationDataSource(
                100,
                Accuracy.MILLI_SECONDS,
                "MySimulationDataSink1",
                false,
                1.0,
                1.0
        );
        // The channel is named testSinus and uses frequency 1 and amplitude 0.5.
        simSource.addSubscription("channelName=testSinus;" +
                "signalFrequency=1;" +
                "signalAmplitude=0.5");
        simSource.connect();
        simSource.startSubscription();

        // Create UDP sink
        MyUDPClientDataSink udpSink = new MyUDPClientDataSink(
                simSource,
                100,
                Accuracy.MILLI_SECONDS,
                "MyUDPDataSink1",
                false,
                false,
                false,
                false,
                "localhost", 20202, 512);
        // The client sink sends to port 20202 on localhost with a 512 value. The server source
        // below listens on that same 20202 port with the same 512 value.
        udpSink.connect();
        // startPublishing runs on a separate thread. A MyDataSinkException thrown there is only
        // printed and does not fail this JUnit test, because exceptions on other threads do not
        // reach the test method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    udpSink.startPublishing();
                } catch (MyDataSinkInterface.MyDataSinkException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Create UDP source for testing
        MyUDPServerDataSource udpSource = new MyUDPServerDataSource(
                100, Accuracy.MILLI_SECONDS,
                "MyUDPDataSource1", true, 20202, 512
        );
        // The receiving source is connected and subscribed after the sending thread has been
        // started.
        udpSource.connect();
        udpSource.startSubscription();

        // Create CSV sink for testing
        MyCSVDataSink csvDataSink = new MyCSVDataSink(
                udpSource,
                100,
                Accuracy.MILLI_SECONDS,
                "MyCSVDataSink1",
                false,
                false,
                false,
                false,
                "",
                "test",
                ".csv",
                1000,
                3
        );
        // The CSV sink reads from udpSource, so the file holds the values that arrived over UDP,
        // not the simulation values directly. It is given an empty first string and the name parts
        // "test" and ".csv".
        csvDataSink.connect();
        csvDataSink.startPublishing();

        // Wait for end
        Thread.sleep(1000000);
        // Thread.sleep(1000000) above is 1000 seconds. After it, all four subscriptions and
        // publishings are stopped in the order the parts were built, and then all four parts are
        // disconnected in that same order.
        simSource.stopSubscription();
        udpSink.stopPublishing();
        udpSource.stopSubscription();
        csvDataSink.stopPublishing();
        simSource.disconnect();
        udpSink.disconnect();
        udpSource.disconnect();
        csvDataSink.disconnect();
    }
}
