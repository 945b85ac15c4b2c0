/*
 * Uses a plain main method rather than JUnit. It builds one gateway object straight from an
 * in-memory MyGatewayConfig instead of from XML, then logs the result's string form.
 */
package testing.mygateway;

import java.util.HashMap;
import java.util.Map;

import net.nortaria.botg.gateway.MyGatewayBuilder;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.logger.Log;

public class UnitTest_MyGatewayBuilder {

    private static Log logger = new Log();

    public static void main(String[] args) {
        test1();
    }

    private static void test1() {
        // configType names the class to build and configFor names this instance. The two values
        // are passed to MyGatewayConfig in the order configFor, configType.
        String configType = "MySimulationDataSource";
        String configFor = "MySimulationDataSource1";
        Map<String, String> configMap = new HashMap<>();
        configMap.put("samplingPeriod", "200");
        configMap.put("accuracy", "MILLI_SECONDS");
        Map<String, String> channelMap = new HashMap<>();
        // Each channel entry's value uses the same semicolon-separated key=value format that the
        // tests give to addSubscription directly.
        channelMap.put("DataChannel 1",
                "channelName=CH1;signalAmplitude=1;signalFrequency=10");

        MyGatewayConfig config = new MyGatewayConfig(
                configFor,
                configType,
                configMap,
                channelMap
        );

        try {
            // The second argument is null. A MyGatewayBuilderException is caught and only its
            // stack trace is printed, so main finishes normally.
            Object o3 = MyGatewayBuilder.buildGatewayObject(
                    config,
                    null
            );
            logger.log(o3.toString());
        } catch (MyGatewayBuilder.MyGatewayBuilderException e) {
            e.printStackTrace();
        }
    }
}
