/*
 * Builds a task record as Key=Value properties and drops it into the queue folder named by the
 * TASKD_QUEUE environment value. The short createTask fills in normal time, normal collapse and no
 * optional keys. The long one sets the fixed keys and adds only the optional keys that are not
 * null. Both hand the record to writeQueued, which picks a sortable name and writes the file
 * atomically.
 */
package imagemed.util;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Writes tasks into the queue of the task daemon (TASKD_QUEUE): one Key=Value file a task, named so
 * that the names sort in queue order.
 */
public class CreateTaskFile {

	public static Path createTask(String taskName, String command, TaskType type) throws IOException {
		return createTask(taskName, command, type, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal,
				null, null, null, null);
	}

	public static Path createTask(String taskName, String command, TaskType type, TimeType time,
			TaskCollapseType collapse, String delta, String jobId, Integer childId, String description)
			throws IOException {
		IMProperties prp = new IMProperties();
		prp.setProperty("Name", taskName);
		prp.setProperty("Command", command);
		prp.setProperty("Type", type.name());
		prp.setProperty("Time", time.toString());
		prp.setProperty("Collapse", collapse.name());
		// Every new task starts with no retries.
		prp.setProperty("Retry", "0");
		if (delta != null) {
			prp.setProperty("Delta", delta);
		}
		if (jobId != null) {
			prp.setProperty("JobId", jobId);
		}
		if (childId != null) {
			prp.setProperty("ChildId", childId.toString());
		}
		if (description != null) {
			prp.setProperty("Description", description);
		}
		// The label "-" + taskName follows the time and the counter in the file name, e.g.
		// "000000000001234-000000007-purge.task".
		return writeQueued(Paths.get(IMEnvBase.getEnv("TASKD_QUEUE")), "-" + taskName, ".task", prp);
	}

	/**
	 * Writes the record into the queue folder as &lt;millis&gt;-&lt;counter&gt;&lt;label&gt;&lt;extension&gt;,
	 * a name that sorts in queue order; it is written under a hidden name first and then moved, so
	 * that no reader sees it half-written.
	 */
	public static Path writeQueued(Path queue, String label, String extension, IMProperties record)
			throws IOException {
		Files.createDirectories(queue);
		// Padding with zeros to 15 and 9 digits makes text order match numeric order, so a sorted
		// listing is oldest first; the counter keeps apart two tasks of the same millisecond
		// within this process.
		String name = String.format("%015d-%09d%s", System.currentTimeMillis(), Helper.getCounter(), label);
		// The leading dot gives a hidden temporary name that does not end in the final extension.
		Path temp = queue.resolve("." + name);
		Files.writeString(temp, record.recWriteToString());
		// ATOMIC_MOVE makes the file appear under its final name all at once.
		return Files.move(temp, queue.resolve(name + extension), StandardCopyOption.ATOMIC_MOVE);
	}
}
