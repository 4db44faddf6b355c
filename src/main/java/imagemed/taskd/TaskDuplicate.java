/*
 * Equality and hash use the id only, so two identities with the same id and different priorities
 * match; the priority appears only in toString.
 */
package imagemed.taskd;

/**
 * The identity under which duplicates of a task collapse into one.
 */
public class TaskDuplicate {
	private final String id;
	private final int priority;

	public TaskDuplicate(String id, int priority) {
		this.id = id;
		this.priority = priority;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TaskDuplicate && id.equals(((TaskDuplicate) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id + " (" + priority + ")";
	}
}
