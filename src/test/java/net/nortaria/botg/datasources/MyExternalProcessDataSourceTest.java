/*
 * Builds gateways whose only source runs a shell command when subscriptions start, once waiting
 * for it and once starting it asynchronously. Timing is checked through the files the commands
 * create. The command text escapes > as &gt; because it goes inside XML.
 */
package net.nortaria.botg.datasources;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyExternalProcessDataSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MyGateway gateway(String command, boolean async, int wait) throws Exception {
		File config = folder.newFile();
		Files.writeString(config.toPath(), "<MyGateway name='gw'><MyDataSources><MyDataSource type='MyExternalProcessDataSource' name='P'>"
				+ "<ConfigOptions><processStartCmd>" + command + "</processStartCmd><startProcessAsync>" + async + "</startProcessAsync>"
				+ "<waitBeforeContinue>" + wait + "</waitBeforeContinue></ConfigOptions></MyDataSource></MyDataSources></MyGateway>");
		return MyGatewayXMLBuilder.build(config.getPath());
	}

	@Test
	public void startsTheCommandAtSubscription() throws Exception {
		File syncFile = new File(folder.getRoot(), "sync.txt");
		// Synchronous run: the command sleeps 0.3 s and writes sync.txt, and with
		// waitBeforeContinue 200 the subscription call is expected to take at least 300 + 200 =
		// 500 ms.
		MyGateway sync = gateway("sleep 0.3; echo done &gt; " + syncFile, false, 200);
		long start = System.currentTimeMillis();
		sync.startDataSourceSubscriptions();
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertTrue(syncFile.exists());

		File asyncFile = new File(folder.getRoot(), "async.txt");
		// Asynchronous run with no wait: the call returns while the 0.5 s sleep is still running,
		// and the file exists 1.5 s later.
		MyGateway async = gateway("sleep 0.5; echo done &gt; " + asyncFile, true, 0);
		async.startDataSourceSubscriptions();
		assertFalse("not waited for", asyncFile.exists());
		Thread.sleep(1500);
		assertTrue(asyncFile.exists());
	}
}
