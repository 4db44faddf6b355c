/*
 * Runs a file-based queue in TASKD_QUEUE. Each .task file is Key=Value text with Command, Name,
 * Retry, JobId and Description, and runQueue repeatedly picks the lowest-sorting file not yet seen
 * and runs it, so tasks queued during a run are picked up in the same pass. A task runs at most
 * once per daemon run, and a retry is written into its file for a later run. Only IMScript
 * subclasses run here; other commands stay queued. The result map from start is the only state
 * callers get back.
 */
package imagemed.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.services.usermanager.client.Session;
import com.erad.pacs.store.ActiveStudyMgr;

import imagemed.imsession.IMEnvBase;
import imagemed.util.CreateTaskFile;
import imagemed.util.DrWatson;
import imagemed.util.Helper;
import imagemed.util.IMProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The task daemon. "Taskd class -opt value ..." queues that task; then every queued task runs once,
 * in queue order, including the child tasks queued meanwhile, and the daemon exits.
 */
public class Taskd {

	/** The activities running on studies. */
	public static ActiveStudyMgr activeStudies = new ActiveStudyMgr();

	/**
	 * One session is shared by every task this process runs.
	 */
	private static final Session SESSION = new Session("taskd");

	private final Path queue = Paths.get(IMEnvBase.getEnv("TASKD_QUEUE"));
	/**
	 * Paths already taken in this run; a task left on disk is not picked again.
	 */
	private final Set<Path> seen = new HashSet<Path>();
	/**
	 * Holds only the identities run in this daemon run and is not saved, so a later run can run
	 * the same identity again.
	 */
	private final Set<TaskDuplicate> done = new HashSet<TaskDuplicate>();
	/**
	 * LinkedHashMap keeps the run order. A task that was skipped, dropped or collapsed has no
	 * entry.
	 */
	private final Map<String, Integer> results = new LinkedHashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		new Taskd().start(args);
	}

	/**
	 * Queues the command given, if any, then runs the queue.
	 *
	 * @return the return code of each task that ran, by task id, in the order they ran
	 */
	public Map<String, Integer> start(String[] args) throws IOException {
		if (args.length > 0) {
			// The command goes through the queue rather than running directly, so it gets the same
			// retry and cleanup handling as other tasks.
			Path task = CreateTaskFile.createTask("COMMAND", joinCommand(args), TaskType.JavaClass);
			Helper.INFOLOG("Queued " + task.getFileName());
		}
		runQueue();
		Helper.INFOLOG("Return codes: " + results);
		return results;
	}

	static Session getSession() {
		return SESSION;
	}

	/**
	 * Joins the words of a command line, quoting those that need it.
	 */
	static String joinCommand(String[] words) {
		StringBuilder sb = new StringBuilder();
		for (String word : words) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Example: the words [a, b c, x"y, ""] join to a "b c" "x\"y" "", which splitCommand
			// turns back into the same four words.
			if (word.isEmpty() || word.matches(".*[\\s\"].*")) {
				sb.append('"').append(word.replace("\"", "\\\"")).append('"');
			} else {
				sb.append(word);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits a command into words; double quotes keep a value one word.
	 */
	static String[] splitCommand(String command) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);
			// An escaped quote counts only inside quotes; outside them, a backslash is kept as an
			// ordinary character. word is never null here, because the opening quote created it.
			if (c == '\\' && quoted && i + 1 < command.length() && command.charAt(i + 1) == '"') {
				word.append('"');
				i++;
			} else if (c == '"') {
				// A quote starts a word even when nothing follows, so "" yields an empty word.
				// Quotes in mid-word join text: a"b c"d is the one word ab cd.
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				// Blanks outside quotes only end a word, so a run of them never makes empty words.
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(c);
			}
		}
		// An unclosed quote still ends the last word at the end of the text.
		if (word != null) {
			words.add(word.toString());
		}
		return words.toArray(new String[0]);
	}

	/**
	 * Runs every queued task once, the oldest first, until no task is left that has not run.
	 */
	void runQueue() throws IOException {
		Files.createDirectories(queue);
		Path next;
		// nextTask lists the folder again each time, so child tasks written by the task just run
		// are found.
		while ((next = nextTask()) != null) {
			// The path is added before runTask, so the file is skipped from here on whatever
			// runTask does with it.
			seen.add(next);
			runTask(next);
		}
	}

	private Path nextTask() throws IOException {
		try (Stream<Path> files = Files.list(queue)) {
			// Sorting is by path, so queue order is file-name order.
			List<Path> tasks = files.filter(p -> p.getFileName().toString().endsWith(".task"))
					.filter(p -> !seen.contains(p)).sorted().collect(Collectors.toList());
			return tasks.isEmpty() ? null : tasks.get(0);
		}
	}

	void runTask(Path taskFile) throws IOException {
		// Example: 0001.task gives the task id 0001.
		String taskId = taskFile.getFileName().toString().replaceFirst("\\.task$", "");
		IMProperties task = new IMProperties();
		task.recReadFromString(Files.readString(taskFile, StandardCharsets.UTF_8));
		// A missing Command reads as "", which splits into no words.
		String[] words = splitCommand(task.getProperty("Command", ""));
		if (words.length == 0) {
			Helper.ERRORLOG("Task " + taskId + " has no command; it stays queued");
			return;
		}
		IMScript script;
		try {
			Class<?> cls = Class.forName(words[0]);
			if (!IMScript.class.isAssignableFrom(cls)) {
				throw new ClassNotFoundException(words[0] + " is not a task");
			}
			// Needs a no-argument constructor it can call; a failure here lands in the catch
			// below, like an unknown class does.
			script = (IMScript) cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			Helper.INFOLOG("Task " + taskId + " (" + task.getProperty("Name") + ": " + words[0]
					+ ") belongs to another component; it stays queued");
			return;
		}
		String[] argv = new String[words.length - 1];
		System.arraycopy(words, 1, argv, 0, argv.length);
		// Retry counts earlier runs that asked to be retried, and is 0 on the first run.
		int retry = Integer.parseInt(task.getProperty("Retry", "0"));
		// Without a JobId the task starts its own job, named after its task id.
		String jobId = task.getProperty("JobId", taskId);
		Properties args = new Properties();
		int rc;
		try {
			// A task with bad options is deleted without cleanup and gets no entry in results.
			if (!script.parseArguments(argv, args)) {
				Helper.ERRORLOG("Task " + taskId + ": wrong options [" + task.getProperty("Command") + "]; dropped");
				Files.delete(taskFile);
				return;
			}
			Helper.INFOLOG("Task " + taskId + " [job " + jobId + ", retry " + retry + "]: "
					+ script.getDisplayName(args) + ": " + script.toPrintString(args) + " [study: "
					+ script.getProperty("1PST", args) + ", peer: " + script.getProperty("1PPE", args)
					+ ", resources: " + script.getResources(args) + "]");
			if (script instanceof Collapsible) {
				TaskDuplicate duplicate = ((Collapsible) script).getDuplicateID(args);
				// The identity is recorded before the run, so a later duplicate collapses even
				// when the first run failed or asked for a retry. The duplicate is cleaned up and
				// deleted without running, and gets no result entry.
				if (!done.add(duplicate)) {
					Helper.INFOLOG("Task " + taskId + " collapsed into the run of " + duplicate);
					finish(script, args, taskFile);
					return;
				}
			}
			// The description falls back to the display name.
			rc = run(script, args, retry, new IMScriptContext(new IMScriptContext.JobInfo(jobId,
					task.getProperty("Description", script.getDisplayName(args)))));
		} catch (Throwable th) {
			Helper.ERRORLOG("Task " + taskId + " failed: " + Helper.throwable2String(th));
			rc = -1;
		}
		Helper.INFOLOG("Task " + taskId + " returned " + rc);
		results.put(taskId, rc);
		try {
			// Asked once the return code is known; its own errors are logged and never change rc.
			DrWatson watson = script.getWatsonMessage(args, retry, rc);
			if (watson != null) {
				Helper.ERRORLOG("DrWatson " + watson);
			}
		} catch (Throwable th) {
			Helper.ERRORLOG("Task " + taskId + ": " + Helper.throwable2String(th));
		}
		// Zero and negative codes finish the task. A positive code rewrites the file with Retry
		// one higher and leaves it for a later daemon run: rc 2 on Retry=1 stores Retry=2.
		if (rc <= 0) {
			finish(script, args, taskFile);
		} else {
			task.setProperty("Retry", String.valueOf(retry + 1));
			Files.writeString(taskFile, task.recWriteToString());
		}
	}

	private int run(IMScript script, Properties args, int retry, IMScriptContext context) {
		// Plain tasks run directly; network tasks run inside the peer batch.
		if (!(script instanceof IMNetScript)) {
			return script.runCommand(args, retry, context);
		}
		IMNetScript netScript = (IMNetScript) script;
		int open = netScript.batchOpen(args, retry);
		// A nonzero open code becomes the task's return code, so positive retries later and
		// negative fails for good; runCommand is not called.
		if (open != 0) {
			Helper.INFOLOG("Batch to " + netScript.getPeer(args) + " could not be opened: " + open);
			return open;
		}
		try {
			return script.runCommand(args, retry, context);
		} finally {
			// Runs even when runCommand throws, so every opened batch is closed.
			netScript.batchClose(args, retry);
		}
	}

	private void finish(IMScript script, Properties args, Path taskFile) throws IOException {
		try {
			// Cleanup errors are logged and do not keep the file; the deletion below still runs.
			script.cleanup(args);
		} catch (Throwable th) {
			Helper.ERRORLOG("Cleanup of " + taskFile.getFileName() + " failed: " + Helper.throwable2String(th));
		}
		Files.delete(taskFile);
	}
}
