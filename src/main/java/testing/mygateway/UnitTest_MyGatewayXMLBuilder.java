/*
 * Builds a gateway from the same XML file three times in a row and runs each one, which checks
 * that a second and third build and run work after the one before.
 */
package testing.mygateway;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayBuilder;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;

import org.junit.Test;

public class UnitTest_MyGatewayXMLBuilder {

    @Test
    public void testMyGatewayXMLBuilder() throws
            MyGatewayXMLBuilder.MyGatewayXMLConfigException,
            MyGatewayBuilder.MyGatewayBuilderException,
            MyGateway.MyGatewayConfigurationException {

        // A new gateway is built on each pass. The relative path resolves against the process
        // working directory.
        for (int i = 0; i < 3; i++) {
            MyGateway gateway = MyGatewayXMLBuilder.build(
                    "res\\test\\opcua_csv_ms_test4.xml");
            gateway.run(false, true);
        }

    }
}
