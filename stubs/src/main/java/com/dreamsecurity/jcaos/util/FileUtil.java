// Stand-in for the outside crypto library (JCAOS), which can't be had here.
// It hands the work to the JDK (java.nio.file.Files).
package com.dreamsecurity.jcaos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Reads a whole file.
	 *
	 * @param pPath path of the file
	 * @return the file's bytes
	 * @throws IOException when the file cannot be read
	 */
	public static byte[] read(String pPath) throws IOException {
		if (pPath == null) {
			throw new IOException("FileUtil.read: no file path given");
		}
		return Files.readAllBytes(Paths.get(pPath));
	}
}
