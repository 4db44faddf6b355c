/*
 * Starts prior-study retrieval only by queuing a child task. The task class is CASES_HOME,
 * converted by Helper.convertPathForJavaTask, plus ".AutoRetrieve", and the study id is passed
 * quoted after -s.
 */
package imagemed.jsputil;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;
import imagemed.util.StoreState;

/**
 * Retrieval of the prior studies of a study's patient.
 */
public class PriorToolbox {

	/**
	 * Queues the AUTO_RETRIEVE task of the study; the retrieval belongs to another component.
	 */
	public static void startAutoretrieving(IMScriptContext context, String study, StoreState storeState)
			throws IMException {
		context.createChildTask("AUTO_RETRIEVE", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
				+ ".AutoRetrieve -s \"" + study + "\"");
	}
}
