/*
 * Starts a copy of /bin/sleep under an image name no other process uses, so TaskManager finds and
 * kills only that one by name. It then checks that a name with no process is neither found nor
 * killable.
 */
package net.nortaria.botg.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsAndKillsAProcessByImageName() throws Exception {
		// a copy of sleep runs under an image name of this test's own
		File image = new File(folder.getRoot(), "botgtask.exe");
		Files.copy(Paths.get("/bin/sleep"), image.toPath());
		image.setExecutable(true);
		Process process = new ProcessBuilder(image.getPath(), "60").start();
		try {
			assertTrue(TaskManager.isProcessRunning("botgtask.exe"));
			assertTrue(TaskManager.killProcess("botgtask.exe"));
			// waitFor blocks for up to 10 s until the killed process has exited, so the next
			// lookup cannot still see it.
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
			assertFalse(TaskManager.isProcessRunning("botgtask.exe"));
		} finally {
			// destroyForcibly in finally stops the sleep even when an assertion fails; on a
			// process that has already exited it does nothing.
			process.destroyForcibly();
		}

		assertFalse(TaskManager.isProcessRunning("botgnotrunning.exe"));
		assertFalse(TaskManager.killProcess("botgnotrunning.exe"));
	}
}
