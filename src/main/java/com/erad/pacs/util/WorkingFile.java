/*
 * Deletes the given path when a try-with-resources block ends; the constructor creates nothing,
 * and a file that is already gone is not an error.
 */
package com.erad.pacs.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A temporary file, removed on close.
 */
public class WorkingFile implements AutoCloseable {
	private final Path file;

	public WorkingFile(Path file) {
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		Files.deleteIfExists(file);
	}
}
