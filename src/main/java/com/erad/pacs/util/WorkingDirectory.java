/*
 * Scopes a work folder to a try-with-resources block: the constructor creates exactly one
 * directory level, and close removes it only when nothing is left inside.
 */
package com.erad.pacs.util;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A work folder: created on open (FileAlreadyExistsException when it is there), removed on close
 * when it is empty, so that what was made in it outlives it.
 */
public class WorkingDirectory implements AutoCloseable {
	private final Path dir;

	public WorkingDirectory(Path dir) throws IOException {
		// createDirectory also fails when the parent folder is missing, not only when the path
		// already exists.
		this.dir = Files.createDirectory(dir);
	}

	@Override
	public void close() throws IOException {
		try {
			Files.deleteIfExists(dir);
		} catch (DirectoryNotEmptyException e) {
			// what was made in it is still needed
		}
	}
}
