package net.nortaria.botg.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Each method except executeCmd(Session, ...) opens and closes its own session. All log in with a
 * password and check the host key against the user's known_hosts file.
 */
public class SSH {

	/** hostname for the SSH connection */
	private String host;
	/** username for login to the SSH connection */
	private String user;
	/** password for login to the SSH connection */
	private String passwd;

	/**
	 * Example run: executes one command on a host and prints its output.
	 */
	public static void main(String[] args) {
		SSH ssh = new SSH("host.example", "root", "<password>");
		System.out.println(ssh.executeCmd("cd /var/www/kbl/PDF_DATA; java -jar PdfUploader.jar \"NEWID\""));

	}

	/**
	 * 
	 * @param host
	 * @param user
	 * @param passwd
	 */
	public SSH(String host, String user, String passwd) {
		this.host = host;
		this.user = user;
		this.passwd = passwd;
	}

	/**
	 * Open a SSH session to this host.
	 * 
	 * @return the SSH session or {@code null} if it failed
	 */
	public Session openSession() {

		Session session = null;

		try {
			JSch jsch = new JSch();
			// Known hosts must be loaded before connect, because strict checking below rejects any
			// host key not listed there.
			loadKnownHosts(jsch);
			session = jsch.getSession(user, host, 22);

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			session.setPassword(passwd);
			// The caller owns the returned session and must disconnect it.
			session.connect();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return session;
	}

	/**
	 * Execute the command cmd on the host and return the printed output.
	 * 
	 * @param cmd the command to be executed
	 * @return the output of the command or null if an error has occurred.
	 */
	public String executeCmd(String cmd) {
		return executeCmd(cmd, false);
	}

	/**
	 * Execute the command cmd on the host and return the printed output.
	 * 
	 * @param cmd     the command to be executed
	 * @param verbose <code>true</code> if status messages should be printed
	 * @return the output of the command or null if an error has occurred.
	 */
	public String executeCmd(String cmd, boolean verbose) {

		String out = null;

		try {
			JSch jsch = new JSch();
			loadKnownHosts(jsch);
			Session session = jsch.getSession(user, host, 22);

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			session.setPassword(passwd);
			session.connect();

			if (session.isConnected()) {

				if (verbose)
					System.out.println("Session connected successfully!");

				if (verbose)
					System.out.println("executing on host '" + host + "': " + cmd);
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				ByteArrayOutputStream bErr = new ByteArrayOutputStream();

				Channel channel = session.openChannel("exec");

				channel.setOutputStream(bOut);
				((ChannelExec) channel).setCommand(cmd);
				((ChannelExec) channel).setErrStream(bErr);

				channel.connect();

				if (channel.isConnected()) {
					// the output arrives after connect returns: wait until the command has sent all of it
					while (!channel.isEOF()) Thread.sleep(10);
					out = new String(bOut.toByteArray());

					// The result is stdout, then a newline, then stderr. If stdout is empty, the
					// result is stderr alone.
					if (out.isEmpty()) {
						out = new String(bErr.toByteArray());
					} else {
						out += "\n" + new String(bErr.toByteArray());
					}
				} else {
					out = null;
				}

				channel.disconnect();
			} else {
				out = null;
				if (verbose)
					System.out.println("No Session Connection could  be established with host " + host + "!");
			}

			// Closes the per-call session opened above. The channel was already disconnected
			// first.
			session.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			out = null;
		}

		return out;
	}

	/**
	 * Execute the command cmd within the given session and return its output.
	 * 
	 * @param session an open session to the host
	 * @param cmd     the command to be executed
	 * @param verbose <code>true</code> if the command should be printed
	 * @return the output of the command
	 */
	public String executeCmd(Session session, String cmd, boolean verbose) {

		if (verbose)
			System.out.println("executing on host '" + host + "': " + cmd);
		StringBuilder outputBuffer = new StringBuilder();
		try {
			Channel channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(cmd);
			InputStream is = channel.getInputStream();
			channel.connect();
			// read() blocks until the remote side sends data or closes the stream.
			int readByte = is.read();

			// -1 is the end-of-stream value of read().
			while (readByte != -1) {
				// Each byte becomes one char, so multi-byte characters in the output are split
				// into separate chars.
				outputBuffer.append((char) readByte);
				readByte = is.read();
			}
			channel.disconnect();
		} catch (IOException ioX) {
			ioX.printStackTrace();
		} catch (JSchException jschX) {
			jschX.printStackTrace();
		}

		return outputBuffer.toString();
	}

	/**
	 * Copy the {@code source} file to the {@code target} directory or file on the
	 * host.
	 * 
	 * @param source the file to be copied to the host
	 * @param target the location where the file should be copied to on the host
	 * @return true on success, otherwise false.
	 */
	public boolean uploadFile(String source, String target) {
		return uploadFile(source, target, false);
	}

	/**
	 * Copy the {@code source} file to the {@code target} directory or file on the
	 * host.
	 * 
	 * @param source the file to be copied to the host
	 * @param target the location where the file should be copied to on the host
	 * @param verbose <code>true</code> if the transfer progress should be printed
	 * @return true on success, otherwise false.
	 */
	public boolean uploadFile(String source, String target, boolean verbose) {

		JSch jsch = new JSch();
		Session session = null;
		ChannelSftp sftpChannel = null;
		boolean uploaded = false;

		try {
			loadKnownHosts(jsch);
			// No port is given here, so JSch uses its default port 22.
			session = jsch.getSession(user, host);

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			session.setPassword(passwd);
			session.connect();

			sftpChannel = (ChannelSftp) session.openChannel("sftp");
			sftpChannel.connect();
			if (verbose)
				sftpChannel.put(source, target, new SFTPMonitor());
			else
				sftpChannel.put(source, target);

			uploaded = true;

		} catch (JSchException je) {
			je.printStackTrace();
			uploaded = false;
		} catch (SftpException se) {
			se.printStackTrace();
			uploaded = false;
		} finally {
			// Either may still be null if connecting failed early. The channel is closed before
			// its session.
			if (sftpChannel != null)
				sftpChannel.disconnect();
			if (session != null)
				session.disconnect();
		}

		if (uploaded)
			return true;
		else
			return false;
	}

	/**
	 * Copy the {@code source} file on the host to the local {@code target}
	 * directory or file.
	 * 
	 * @param source the file on the host to be copied
	 * @param target the local location where the file should be copied to
	 * @return true on success, otherwise false.
	 */
	public boolean downloadFile(String source, String target) {
		return downloadFile(source, target, false);
	}

	/**
	 * Copy the {@code source} file on the host to the local {@code target}
	 * directory or file.
	 * 
	 * @param source the file on the host to be copied
	 * @param target the local location where the file should be copied to
	 * @param verbose <code>true</code> if the transfer progress should be printed
	 * @return true on success, otherwise false.
	 */
	public boolean downloadFile(String source, String target, boolean verbose) {

		JSch jsch = new JSch();
		Session session = null;
		ChannelSftp sftpChannel = null;
		boolean downloaded = false;

		try {
			loadKnownHosts(jsch);
			session = jsch.getSession(user, host);

			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			session.setPassword(passwd);
			session.connect();

			sftpChannel = (ChannelSftp) session.openChannel("sftp");
			sftpChannel.connect();
			if (verbose)
				sftpChannel.get(source, target, new SFTPMonitor());
			else
				sftpChannel.get(source, target);

			downloaded = true;

		} catch (JSchException je) {
			je.printStackTrace();
			downloaded = false;
		} catch (SftpException se) {
			se.printStackTrace();
			downloaded = false;
		} finally {
			if (sftpChannel != null)
				sftpChannel.disconnect();
			if (session != null)
				session.disconnect();
		}

		if (downloaded)
			return true;
		else
			return false;
	}

	/**
	 * Load the user's known hosts file into the given JSch instance.
	 */
	private void loadKnownHosts(JSch jsch) throws JSchException {
		// Builds the path from user.home, e.g. /home/pi/.ssh/known_hosts.
		jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the passwd
	 */
	public String getPasswd() {
		return passwd;
	}
}
