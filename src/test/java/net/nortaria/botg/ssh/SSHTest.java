/*
 * Runs SSH against a local sshd that a setup script starts once for the class, logging in as a
 * test user by password. executeCmd returns the command output either with a session of its own or
 * with one the caller opened and later disconnects. uploadFile and downloadFile copy a file there
 * and back. A wrong password gives null, not an exception.
 */
package net.nortaria.botg.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.Session;

/**
 * Against Debian's openssh-server on 127.0.0.1, set up by src/test/resources/sshd-setup.sh.
 */
public class SSHTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startSshServer() throws Exception {
		// The script must exit with 0, otherwise every test in the class fails here.
		assertEquals(0, new ProcessBuilder("bash", "src/test/resources/sshd-setup.sh").inheritIO().start().waitFor());
	}

	@Test
	public void commandsAndFileTransfers() throws Exception {
		SSH ssh = new SSH("127.0.0.1", "botg", "botg-pass");
		// standard output, a line break, then the (empty) error output
		assertEquals("hello from ssh\n\n", ssh.executeCmd("echo hello from ssh"));

		Session session = ssh.openSession();
		assertTrue(session.isConnected());
		// With the caller's session the result is just pwd's output, without the extra line break
		// that the self-opened call adds.
		assertEquals("/home/botg\n", ssh.executeCmd(session, "pwd", true));
		session.disconnect();

		File local = folder.newFile("up.txt");
		Files.writeString(local.toPath(), "gateway data");
		assertTrue(ssh.uploadFile(local.getPath(), "/home/botg/up.txt", true));
		// The upload is checked by reading the target directly, since the server runs on this
		// machine.
		assertEquals("gateway data", Files.readString(new File("/home/botg/up.txt").toPath()));
		File back = new File(folder.getRoot(), "back.txt");
		assertTrue(ssh.downloadFile("/home/botg/up.txt", back.getPath(), true));
		assertEquals("gateway data", Files.readString(back.toPath()));
	}

	@Test
	public void wrongPasswordGivesNull() {
		assertNull(new SSH("127.0.0.1", "botg", "wrong").executeCmd("echo hi"));
	}
}
