/*
 * Gathers static helpers used across the program: logging through one log4j logger, a counter for
 * the whole process, parsing of object file names, writing, moving and listing files, and running
 * external commands with their output collected. runCommand builds on runCommandEx, which reads
 * the command's streams through readAll.
 */
package imagemed.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers of the program: logging, files and commands.
 */
public class Helper {
	private static final Logger LOGGER = LogManager.getLogger("imagemed");
	/**
	 * Shared by all threads; incrementAndGet keeps each value unique within the process.
	 */
	private static final AtomicLong COUNTER = new AtomicLong();

	/** Objects of these prefixes are large and are handled one at a time. */
	private static final String[] LARGE_OBJECT_PREFIXES = {"MG.", "XA.", "US.", "NM.", "PT.", "CR.", "DX."};

	public static void DEBUG(String message) {
		LOGGER.debug(message);
	}

	public static void DEBUG(String where, String message) {
		LOGGER.debug(where + ": " + message);
	}

	public static void INFOLOG(String message) {
		LOGGER.info(message);
	}

	public static void ERRORLOG(String message) {
		LOGGER.error(message);
	}

	public static void ERRORLOG(String where, String message) {
		LOGGER.error(where + ": " + message);
	}

	/**
	 * Gives the full stack trace, with its causes, as text, so defaultCatch can log it as one
	 * error message.
	 */
	public static String throwable2String(Throwable th) {
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void defaultCatch(Throwable th) {
		ERRORLOG(throwable2String(th));
	}

	public static String array2String(Object[] array) {
		return Arrays.toString(array);
	}

	/**
	 * A number that grows with every call in this process.
	 */
	public static long getCounter() {
		return COUNTER.incrementAndGet();
	}

	/**
	 * The SOP Instance UID of an object name such as "CT.1.2.3"; null without a prefix.
	 */
	public static String getInstanceUIDFromFileName(String fileName) {
		// E.g. "CT.1.2.3" gives "1.2.3"; "CT", ".1.2" and "CT." give null, because the dot is
		// missing, first or last.
		int dot = fileName.indexOf('.');
		if (dot <= 0 || dot == fileName.length() - 1) {
			return null;
		}
		return fileName.substring(dot + 1);
	}

	/**
	 * The package name of the task classes in the given folder, e.g. "/opt/taskd/cases" gives
	 * "cases".
	 */
	public static String convertPathForJavaTask(String path) {
		// Only the last path element is taken, so "/opt/taskd/cases/" also gives "cases".
		return Paths.get(path).getFileName().toString();
	}

	/**
	 * Prefixes are matched case-sensitively and include their dot, so "MG.1.2" is large but
	 * "MGX.1" and "mg.1" are not; null is never large.
	 */
	public static boolean needsLotsOfMemory(String fileName) {
		if (fileName == null) {
			return false;
		}
		for (String prefix : LARGE_OBJECT_PREFIXES) {
			if (fileName.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the text into the file; null content removes the file.
	 */
	public static void writeTextFile(String path, String content) throws IOException {
		if (content == null) {
			// deleteIfExists makes removing a file that is not there no error.
			Files.deleteIfExists(Paths.get(path));
		} else {
			Files.writeString(Paths.get(path), content, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Moves a file, creating the folder of the target.
	 */
	public static void renameTo(File from, File to) throws IOException {
		if (to.getParentFile() != null) {
			// mkdirs also creates missing parent folders; an existing target is replaced.
			to.getParentFile().mkdirs();
		}
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copy(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The entries of a folder that match a glob; null when the folder does not exist.
	 */
	public static DirectoryStream<Path> getDirectoryStream(String dir, String glob) throws IOException {
		Path path = Paths.get(dir);
		// The caller must close the stream it gets.
		if (!Files.isDirectory(path)) {
			return null;
		}
		return Files.newDirectoryStream(path, glob);
	}

	/**
	 * Runs a command and waits for it; its output goes to the log.
	 *
	 * @return the exit code
	 */
	public static int runCommand(String[] command) throws IOException, InterruptedException {
		RunCommandResult result = runCommandEx(command, null);
		// The exit code is only returned, not checked: a nonzero code raises nothing, and the
		// output shows only at debug level.
		DEBUG("runCommand", Arrays.toString(command) + " exited with " + result.getExitCode() + ": "
				+ result.getOutput() + result.getError());
		return result.getExitCode();
	}

	/**
	 * Runs a command with the given environment (null: this process's) and collects its output.
	 */
	public static RunCommandResult runCommandEx(String[] command, String[] envp) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command, envp);
		// Closing standard input lets a command that reads its input see the end instead of
		// waiting.
		process.getOutputStream().close();
		// Standard error is drained on another thread while this one reads standard output, so a
		// command that fills one pipe cannot block while the other is being read.
		CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
		String output = readAll(process.getInputStream());
		int exitCode = process.waitFor();
		// join waits for the error text after the process has ended.
		return new RunCommandResult(exitCode, output, error.join());
	}

	private static String readAll(InputStream in) {
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// Output is decoded as UTF-8; a read error gives an empty text instead of an
			// exception, and the stream is closed either way.
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
