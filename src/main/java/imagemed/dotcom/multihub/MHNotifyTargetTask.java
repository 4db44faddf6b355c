package imagemed.dotcom.multihub;

import imagemed.taskd.IMScriptContext;

/**
 * Queues the task that tells the target hub of a late object.
 */
public class MHNotifyTargetTask {

	public static void createTask(IMScriptContext context, String study, String target) {
		throw new UnsupportedOperationException("TODO");
	}
}
