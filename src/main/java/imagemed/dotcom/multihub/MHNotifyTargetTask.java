/*
 * Builds the notify command with study and target quoted so Taskd.splitCommand keeps each one
 * word, and queues it as a child of the running job under the name MH_NOTIFY_TARGET.
 */
package imagemed.dotcom.multihub;

import imagemed.taskd.IMScriptContext;

/**
 * Queues the task that tells the target hub of a study being moved that late objects wait for it
 * in the study's late-object folder. That task talks to the other hub: it belongs to the
 * server-to-server component (intracom).
 */
public class MHNotifyTargetTask {

	static final String NOTIFY_TASK = "com.erad.pacs.intracom.cmds.MHNotifyTarget";

	public static void createTask(IMScriptContext context, String study, String target) {
		context.createChildTask("MH_NOTIFY_TARGET", NOTIFY_TASK + " -s \"" + study + "\" -H \"" + target + "\"");
	}
}
