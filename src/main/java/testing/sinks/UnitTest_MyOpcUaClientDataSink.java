/*
 * Starts a local OPC UA server, then publishes a simulated sine channel to it through an OPC UA
 * client sink. The sink is set up in this order: connect, add the publishing mapping, start
 * publishing, wait, stop, then disconnect. The source is stopped and disconnected after the sink.
 */
package testing.sinks;

import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.MyOpcUaClientDataSink;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.opcua.MyOpcUaServer;
import net.nortaria.botg.time.TimeUtility;

import org.junit.Before;
import org.junit.Test;

public class UnitTest_MyOpcUaClientDataSink {

    @Before
    public void testStartOpcUaServer() throws Exception {
        MyOpcUaServer server = new MyOpcUaServer();
        server.setNamespace();
        server.start(false);
    }

    @Test
    public void testMyOpcUaClientDataSink() throws
            MyDataSinkInterface.MyDataSinkException,
            MyDataSourceInterface.MyDataSourceException {

        // DataSource
        MySimulationDataSource simDataSource = new MySimulationDataSource(
                100,
                Accuracy.MILLI_SECONDS,
                "SimSource1",
                false,
                10.0,
                1.0);
        // In this test connect comes before addSubscription, while the other simulation-source
        // tests add the subscription first.
        simDataSource.connect();
        simDataSource.addSubscription(
                "channelName=sinus;signalFrequency=4;signalAmplitude=2");
        simDataSource.startSubscription();

        // DataSink
        MyOpcUaClientDataSink opcUaDataSink = new MyOpcUaClientDataSink(
                simDataSource,
                100,
                Accuracy.MILLI_SECONDS,
                "MyOpcUaClientDataSink1",
                false,
                false,
                false,
                false,
                "opc.tcp://127.0.0.1:12686/milo"
        );

        // Run
        opcUaDataSink.connect();
        // The mapping connects the source channel "sinus", the name given in the subscription
        // above, to a node given by namespace 2 and a string identifier.
        opcUaDataSink.addPublishing(
                "channelName=sinus;" +
                        "nameSpace=2;" +
                        "identifier=TestFolder/Dynamic/Double");
        opcUaDataSink.startPublishing();
        TimeUtility.sleep(60000);
        // Shutdown goes in the reverse order of setup. The sink stops publishing and disconnects
        // before its source stops subscribing.
        opcUaDataSink.stopPublishing();
        opcUaDataSink.disconnect();

        simDataSource.stopSubscription();
        simDataSource.disconnect();
    }
}
