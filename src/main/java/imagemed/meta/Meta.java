/*
 * Maps a study and a record name to a file under META_HOME/<study> and reads or writes it as UTF-8
 * text. The outcome is reported as a Status instead of an exception. Writes create the study
 * folder first, and getMeta gives an object for the folder itself, for callers that need its path
 * or whether it exists.
 */
package imagemed.meta;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;

/**
 * The meta records of the studies: one folder a study under META_HOME, one file a record.
 */
public class Meta {
	private final Path location;

	private Meta(Path location) {
		this.location = location;
	}

	private static Path folder(String study) {
		return Paths.get(IMEnvBase.getEnv("META_HOME"), study);
	}

	/**
	 * Reads a record of the study; the name "" stands for the study's meta folder itself (OK when
	 * it exists, no content).
	 */
	public static MetaContent getMetaDoc(String study, String name) {
		Path path = folder(study).resolve(name);
		if (name.isEmpty()) {
			// An empty name resolves to the folder itself, so only its existence is checked.
			return new MetaContent(Files.isDirectory(path) ? Status.OK : Status.NOT_FOUND, null);
		}
		try {
			return new MetaContent(Status.OK, Files.readString(path, StandardCharsets.UTF_8));
		} catch (NoSuchFileException e) {
			// A missing record is a normal outcome and is not logged, unlike other read errors.
			return new MetaContent(Status.NOT_FOUND, null);
		} catch (IOException e) {
			Helper.ERRORLOG("Meta", "Reading " + path + ": " + e);
			return new MetaContent(Status.ERROR, null);
		}
	}

	/**
	 * Writes a record of the study, creating its folder.
	 *
	 * @param createOnly write only when the record is not there yet
	 * @return OK_NEW when created, OK when overwritten, EXISTS when createOnly found it there, ERROR
	 */
	public static Status putMetaDoc(String study, String name, boolean createOnly, String content) {
		Path path = folder(study).resolve(name);
		try {
			Files.createDirectories(path.getParent());
			// Checked before writing so the result can tell an overwrite (OK) from a creation
			// (OK_NEW).
			boolean existed = Files.exists(path);
			if (createOnly) {
				// CREATE_NEW makes the write throw FileAlreadyExistsException when the record is
				// there, and that is reported as EXISTS.
				Files.writeString(path, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW,
						StandardOpenOption.WRITE);
			} else {
				Files.writeString(path, content, StandardCharsets.UTF_8);
			}
			return existed ? Status.OK : Status.OK_NEW;
		} catch (FileAlreadyExistsException e) {
			return Status.EXISTS;
		} catch (IOException e) {
			Helper.ERRORLOG("Meta", "Writing " + path + ": " + e);
			return Status.ERROR;
		}
	}

	/**
	 * The meta folder of the study, created when create is set.
	 */
	public static Meta getMeta(Connection db, String study, boolean create) {
		Meta meta = new Meta(folder(study));
		if (create) {
			// Whether mkdirs succeeded is not returned; callers use exists() to find out.
			meta.location.toFile().mkdirs();
		}
		return meta;
	}

	public boolean exists() {
		return Files.isDirectory(location);
	}

	public String getLocation() {
		return location.toString();
	}
}
