/*
 * Builds a gateway from an XML configuration file that includes data samplers and starts it. It
 * then has the gateway print its data samplers.
 */
package testing.mygateway;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayBuilder;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;

import org.junit.Test;

public class UnitTest_DataSamplerInXMLBuilder {

    @Test
    public void testDataSamplerInXMLBuilder () throws
            MyGatewayXMLBuilder.MyGatewayXMLConfigException,
            MyGatewayBuilder.MyGatewayBuilderException{

        // Build gateway and start
        MyGateway gateway = MyGatewayXMLBuilder.build(
                "res\\test\\TestConfigurationDataSampler.xml");
        // start must come before printDataSamplers so the samplers have been set up and are
        // running when they are printed.
        gateway.start(false, false);

        // Print data samplers
        gateway.printDataSamplers(10000, 500);
    }
}
