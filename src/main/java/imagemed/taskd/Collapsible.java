/*
 * Taskd asks such a task for its identity and skips any run whose identity already ran.
 */
package imagemed.taskd;

import java.util.Properties;

/**
 * A task whose duplicates collapse into the one that runs first.
 */
public interface Collapsible {
	TaskDuplicate getDuplicateID(Properties args);
}
