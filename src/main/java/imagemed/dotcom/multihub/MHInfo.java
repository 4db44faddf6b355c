/*
 * Wraps one move info file. load parses it into properties, getTarget reads the Target key from
 * what load last read, and touch updates only the file's modification time.
 */
package imagemed.dotcom.multihub;

import imagemed.util.IMProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * The move info of a study being moved to another hub: a Key=Value file naming the Target hub.
 */
public class MHInfo {
	private final Path file;
	private final IMProperties info = new IMProperties();

	public MHInfo(Path file) {
		this.file = file;
	}

	public void load() throws IOException {
		// Read as UTF-8; a missing file throws IOException to the caller.
		info.recReadFromString(Files.readString(file, StandardCharsets.UTF_8));
	}

	/**
	 * Marks the info as in use now, so that it is not cleaned up as stale.
	 */
	public void touch() throws IOException {
		Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
	}

	public String getTarget() {
		return info.getProperty("Target");
	}
}
