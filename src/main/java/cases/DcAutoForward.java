package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.taskd.IMScriptContext;
import imagemed.util.ReferenceCounter;

/**
 * Forwards received objects to the devices that get them automatically.
 */
public class DcAutoForward {

	/**
	 * Queues the FORWARD_OBJECT child task that forwards the object (with the PbR, when given) to the
	 * host, after taking the references its cleanup releases: forward_&lt;host&gt; on the object and
	 * fwd_&lt;file&gt;_&lt;host&gt; on the PbR. The task runs when the queue gets to it; nothing waits for it.
	 */
	public static void startForwardToDev(IMScriptContext context, String study, String file, String pbrFile,
			String priorityDelta, String host, String user, boolean wait, String storePath) {
		StringBuilder cmd = new StringBuilder(ObjectForward.class.getName()).append(" -s \"").append(study)
				.append("\" -o \"").append(file).append("\" -H \"").append(host).append('"');
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			ReferenceCounter.addReference(rdbc.nativeDB(), "OBJECTFILE", study + "/" + file, "forward_" + host);
			if (pbrFile != null) {
				ReferenceCounter.addReference(rdbc.nativeDB(), "OBJECTFILE", study + "/" + pbrFile,
						"fwd_" + file + "_" + host);
				cmd.append(" -r \"").append(pbrFile).append('"');
			}
		}
		if (user != null) {
			cmd.append(" -u \"").append(user).append('"');
		}
		if (storePath != null) {
			cmd.append(" -g \"").append(storePath).append('"');
		}
		context.createChildTask("FORWARD_OBJECT", cmd.toString(), TaskType.JavaClass,
				new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, priorityDelta);
	}
}
