/*
 * Checks Log output to the console and a file, file rollover, and a write to a folder that does
 * not exist. It also checks LogWindowHandler, which must leave its window scrolled to the newest
 * line.
 */
package net.nortaria.botg.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void logsToConsoleAndFile() throws Exception {
		File file = new File(folder.getRoot(), "gateway.log");
		Log log = new Log("test", true, file.getPath(), true);
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			log.log("first line");
			log.append("second line");
		} finally {
			System.setOut(stdout);
		}
		// The console line carries the level and the fully qualified calling method.
		assertTrue(console.toString().contains("[INFO] net.nortaria.botg.logger.LogTest.logsToConsoleAndFile"));
		assertTrue(console.toString().contains("first line"));
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.stream().anyMatch(line -> line.contains("first line")));
		// The appended text must be the last line of the file.
		assertTrue(lines.get(lines.size() - 1).contains("second line"));
	}

	@Test
	public void fullOrUnwritableFilesAreLeftAlone() throws Exception {
		File file = new File(folder.getRoot(), "small.log");
		Log log = new Log("test", false, false, 0, 0, "", null, true, file.getPath(), true, 40, 1);
		for (int i = 0; i < 20; i++) log.log("line " + i);
		// Twenty lines overflow the first file, so both small.log and small.log.1 must hold at
		// least 40 bytes.
		assertTrue(file.length() >= 40);
		assertTrue(new File(file.getPath() + ".1").length() >= 40);

		// The folder does not exist; the test passes only if this log call throws nothing.
		new Log("test", false, false, 0, 0, "", null, true, folder.getRoot() + "/missing/x.log", true, 40, 2).log("lost");
	}

	@Test
	public void windowKeepsTheNewestLineInView() throws Exception {
		LogWindowHandler handler = new LogWindowHandler(400, 200, "test window");
		for (int i = 0; i < 300; i++) {
			handler.logToWindow("line " + i);
		}
		// An empty invokeAndWait returns only after the events queued before it have run on the
		// Swing thread. The second one, after the pause, catches scroll updates queued later.
		SwingUtilities.invokeAndWait(() -> { });
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> { });
		LogWindow window = handler.getHandler().getWindow();
		JScrollBar bar = ((JScrollPane) window.getContentPane().getComponent(0)).getVerticalScrollBar();
		// The text must be taller than the view, or being at the bottom would prove nothing.
		assertTrue(bar.getMaximum() > bar.getVisibleAmount());
		// At the bottom, value plus visible amount equals the maximum.
		assertEquals(bar.getMaximum(), bar.getValue() + bar.getVisibleAmount());
		window.dispose();
	}
}
