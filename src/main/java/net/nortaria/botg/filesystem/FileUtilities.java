package net.nortaria.botg.filesystem;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File system helpers and Swing dialogs to pick a file or folder.
 */
public class FileUtilities {

	public static boolean existsFolder(String folderPath) {
		// False for a missing path and for a path that is a regular file.
		return new File(folderPath).isDirectory();
	}

	public static boolean existsFile(String filePath) {
		return new File(filePath).isFile();
	}

	/**
	 * Size of the file in bytes, 0 if it does not exist.
	 */
	public static long getFileBytes(String filePath) {
		// An empty file also gives 0, so the result cannot tell an empty file from a missing one.
		return new File(filePath).length();
	}

	/**
	 * Opens a file chooser in the working directory; null when the dialog is cancelled.
	 */
	public static File selectFile() {
		return select(JFileChooser.FILES_ONLY);
	}

	public static File selectDirectory() {
		return select(JFileChooser.DIRECTORIES_ONLY);
	}

	private static File select(int selectionMode) {
		// Opens in the working directory.
		JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
		chooser.setFileSelectionMode(selectionMode);
		// A null parent centres the modal dialog on the screen; the call blocks until the dialog
		// is closed.
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}
}
