package net.nortaria.botg.filesystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.nortaria.botg.logger.Log;
import net.nortaria.botg.os.OSHandler;

/**
 * Runs shell commands: through "cmd /c" on Windows, "sh -c" elsewhere.
 */
public class CmdHandler {

	private static Log logger = new Log();

	/**
	 * Runs the command, waits for it to end and returns its output (standard and error stream),
	 * or null if it could not be started.
	 * 
	 * @param printOutput log every output line
	 */
	public static String execute(String cmd, boolean printOutput) {
		try {
			Process process = builder(cmd).start();
			StringBuilder output = new StringBuilder();
			// Reads until the output stream closes. With the error stream merged in, both streams
			// arrive in this one reader.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (printOutput) {
						logger.log(line);
					}
					output.append(line).append(System.lineSeparator());
				}
			}
			// The output is drained before waiting, so a process that fills the pipe buffer cannot
			// block forever.
			process.waitFor();
			return output.toString();
		} catch (IOException | InterruptedException e) {
			logger.log(Log.Level.ERROR, e);
			return null;
		}
	}

	/**
	 * Starts the command and returns at once; its output is discarded. Null if it could not be
	 * started.
	 */
	public static Process executeCmdAsync(String cmd) {
		try {
			ProcessBuilder builder = builder(cmd);
			// With the error stream merged, both streams are discarded, so nobody has to read them
			// for the process to go on.
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			return builder.start();
		} catch (IOException e) {
			logger.log(Log.Level.ERROR, e);
			return null;
		}
	}

	private static ProcessBuilder builder(String cmd) {
		ProcessBuilder builder = OSHandler.getOSType() == OSHandler.OSType.WIN
				? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
		// Merging lets a single reader consume the standard and error output without a second
		// thread.
		return builder.redirectErrorStream(true);
	}
}
