/*
 * Starts a time-to-value buffer source on a TimeSource and prints its buffer without end. A
 * separate Buffer<Double> is made first only to print the name of its reported type. It is not
 * connected to the source.
 */
package testing.buffer;

import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datasources.buffersource.MyTimeToValueBufferSource;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.signals.TimeSource;

import org.junit.Test;

public class UnitTest_MyTimeToValueBufferSource {

    @Test
    public void test1() throws MyDataSourceInterface.MyDataSourceException {
        // This buffer is used only for the print below and is not passed to anything else.
        Buffer<Double> buffer = new Buffer<>(10, true, "buffer1");
        System.out.println(
                buffer.getType().getName()
        );

        MyTimeToValueBufferSource bs = new MyTimeToValueBufferSource(
        "TIMESOURCEBUFFER",
                false,
                new TimeSource(true),
                10000
        );

        // Here startSubscription is called with no connect call before it, unlike the binary file
        // sink test, which connects first.
        bs.startSubscription();

        while (true) {
            System.out.println(bs.getDataBuffer().toString());
        }
    }
}
