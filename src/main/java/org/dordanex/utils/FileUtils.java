package org.dordanex.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Helpers for files.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the content of <code>f</code>.
	 */
	public static byte[] readBytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Delete <code>p</code> and, if it is a folder, everything in it (like <code>rm -R</code>,
	 * symbolic links are deleted, not followed). Nothing happens if <code>p</code> doesn't exist.
	 */
	public static void rm_R(Path p) throws IOException {
		// NOFOLLOW_LINKS makes a dangling symbolic link count as existing, so it is deleted too.
		if (!Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS))
			return;
		// Closing the stream releases the directory handles that the walk opens.
		try (final Stream<Path> paths=Files.walk(p)) {
			// deepest first, so that each folder is empty when deleted
			for (final Path toDelete : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(toDelete);
		}
	}

	/**
	 * Open <code>uri</code> in the desktop's browser or in the application registered for it.
	 * 
	 * @throws IOException if the desktop can't browse or the application fails to start.
	 */
	public static void browse(URI uri) throws IOException {
		// getDesktop throws an unchecked exception where the desktop isn't supported, so both
		// checks come first.
		if (!Desktop.isDesktopSupported()||!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			throw new IOException("Browsing isn't supported on this desktop : "+uri);
		Desktop.getDesktop().browse(uri);
	}
}
