package net.nortaria.botg.dataparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.nortaria.botg.logger.Log;

/**
 * Reads files as bytes.
 */
public class FileParser {

	private static Log logger = new Log();

	public static byte[] readBytesFromFile(File file, int fileLength) throws IOException {
		return readBytesFromFile(file, fileLength, false);
	}

	/**
	 * The first fileLength bytes of the file; a missing file throws FileNotFoundException.
	 * 
	 * @param verbose log the file read
	 */
	public static byte[] readBytesFromFile(File file, int fileLength, boolean verbose) throws IOException {
		// The stream is closed even when the read throws.
		try (FileInputStream fis = new FileInputStream(file)) {
			// Stops at the end of the file, so a shorter file gives fewer than fileLength bytes
			// without an error.
			byte[] data = fis.readNBytes(fileLength);
			if (verbose) logger.log(data.length + " [bytes] read from " + file.getPath());
			return data;
		}
	}
}
