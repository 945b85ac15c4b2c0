/*
 * Checks that a time-driven buffer source can feed a binary file sink. The source is connected and
 * subscribed first, then handed to the sink's constructor as the first argument, and the sink is
 * connected and started afterwards. The test then loops, printing the source's buffer.
 */
package testing.buffer;

import net.nortaria.botg.datasinks.MyDataSinkInterface;
import net.nortaria.botg.datasinks.buffersink.MyBinaryFileBufferSink;
import net.nortaria.botg.datasinks.buffersink.MyDataBufferSinkInterface;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.buffersource.MyTimeToValueBufferSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.signals.TimeLongSource;

import org.junit.Test;

public class UnitTest_MyBinaryFileBufferSink {
    @Test
    public void test1() throws
            MyDataSourceInterface.MyDataSourceException,
            MyDataBufferSinkInterface.MyDataBufferSinkException,
            MyDataSinkInterface.MyDataSinkException {

        // Create
        MyTimeToValueBufferSource bs = new MyTimeToValueBufferSource(
                "TIMESOURCEBUFFERSOURCE",
                false,
                new TimeLongSource(true),
                1000);
        // The source is connected and subscribed before the sink is built on top of it, so it is
        // already producing data when the sink starts publishing.
        bs.connect();
        bs.startSubscription();
        // The sink takes the buffer source itself rather than a channel, and Number.class as the
        // value type it accepts.
        MyBinaryFileBufferSink bsi = new MyBinaryFileBufferSink(
                bs,
                Number.class,
                -1,
                Accuracy.INSTANT,
                "BINARYBUFFERSINK",
                false,
                false,
                false,
                false,
                "C:\\Users\\jdoe\\Downloads\\test1\\",
                "test1",
                50000,
                5000,
                1);

        // Connect and start
        bsi.connect();
        bsi.startPublishing();

        // The loop has no exit condition, so the method only ends when the process is stopped. It
        // prints the source's buffer, not the sink's, on each pass.
        while (true) {
            System.out.println(bs.getDataBuffer().toString());
        }
    }
}
