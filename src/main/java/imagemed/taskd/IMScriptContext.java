/*
 * Carries a task's job id and description into every child task it queues through CreateTaskFile,
 * so the children join the parent's job. Child numbers set through setChildID are looked up by
 * task name when a child is queued, and names without one pass null.
 */
package imagemed.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import imagemed.util.CreateTaskFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What a running task knows of its job, and how it queues its child tasks.
 */
public class IMScriptContext {

	/**
	 * The job a task belongs to; a null id starts a job of its own.
	 */
	public static class JobInfo {
		private final String jobId;
		private final String description;

		public JobInfo(String jobId, String description) {
			this.jobId = jobId;
			this.description = description;
		}
	}

	private final JobInfo jobInfo;
	/**
	 * Keyed by task name; a later setChildID for the same name replaces the number.
	 */
	private final Map<String, Integer> childIDs = new HashMap<String, Integer>();

	public IMScriptContext(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	/**
	 * Taskd passes the task's JobId, or its own task id when the file has none.
	 */
	public String getJobId() {
		return jobInfo.jobId;
	}

	/**
	 * Gives the child tasks of that name their number within the job.
	 */
	public void setChildID(String taskName, int id) {
		childIDs.put(taskName, id);
	}

	public void createChildTask(String taskName, String command) {
		// The defaults are a Java-class task, normal timing, normal collapse and no delta.
		createChildTask(taskName, command, TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal),
				TaskCollapseType.Normal, null);
	}

	/**
	 * Queues a child task of this job.
	 */
	public void createChildTask(String taskName, String command, TaskType type, TimeType time,
			TaskCollapseType collapse, String delta) {
		try {
			CreateTaskFile.createTask(taskName, command, type, time, collapse, delta, jobInfo.jobId,
					childIDs.get(taskName), jobInfo.description);
		} catch (IOException e) {
			// Called within runCommand, the unchecked error reaches Taskd's catch-all, which gives
			// the task -1.
			throw new UncheckedIOException(e);
		}
	}
}
