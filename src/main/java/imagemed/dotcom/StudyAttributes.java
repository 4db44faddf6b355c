/*
 * Builds a study's attribute string from its loaded StoreState and compares it with the copy last
 * recorded for the target device in the study's meta records. When the two differ, or sending is
 * forced, it records the new string and queues a child task to deliver it. The record is written
 * before the task is queued, so a later call compares against the new value even before delivery
 * has run.
 */
package imagemed.dotcom;

import imagemed.exception.IMException;
import imagemed.meta.Meta;
import imagemed.meta.MetaContent;
import imagemed.taskd.IMScriptContext;
import imagemed.util.StoreState;

/**
 * The attributes of a study that are kept on the dotcom devices it is staged to: its owner (this
 * server when it owns the study, else OwnerDevice), its staged devices and its process mode, as
 * "Owner=..;StagedDevices=..;ProcessMode=..". They go to a device by the task
 * com.erad.pacs.intracom.cmds.StudyAttributes of the server-to-server component; what was last
 * sent to a device is the study's meta record "attributes_&lt;device&gt;", and unchanged attributes
 * are not sent again unless forced.
 */
public class StudyAttributes {
	public enum CheckResult {
		OK, FAILED
	}

	static final String TASK = "com.erad.pacs.intracom.cmds.StudyAttributes";

	private final String study;
	private final String device;
	private final IMScriptContext context;
	private final StoreState storeState;

	public StudyAttributes(String study, String device, IMScriptContext context, StoreState storeState) {
		this.study = study;
		this.device = device;
		this.context = context;
		this.storeState = storeState;
	}

	/**
	 * Sends the attributes to the device when they changed since the last time, or when forced;
	 * the task is queued, nothing waits for it.
	 */
	public CheckResult setAttributes(boolean force, boolean wait) throws IMException {
		// The owner falls back to the literal "NULL" when this server does not own the study and
		// OwnerDevice is unset.
		String owner = "yes".equals(storeState.getAttribute("StudyOwner")) ? DotcomConfig.selfId()
				: storeState.getAttribute("OwnerDevice", "NULL");
		// Example: owner A, staged on B and C, with no ProcessMode, gives "Owner=A;StagedDevices=B
		// C;ProcessMode=".
		String attributes = "Owner=" + owner + ";StagedDevices=" + String.join(" ", storeState.getStagedDevices())
				+ ";ProcessMode=" + storeState.getAttribute("ProcessMode", "");
		MetaContent sent = Meta.getMetaDoc(study, "attributes_" + device);
		// A missing or unreadable record has null content, which never equals the string, so the
		// first call always sends.
		if (!force && attributes.equals(sent.getContent())) {
			return CheckResult.OK;
		}
		// The record is overwritten, because createOnly is false; only an ERROR status fails here,
		// and then no task is queued.
		if (!Meta.putMetaDoc(study, "attributes_" + device, false, attributes).exists()) {
			return CheckResult.FAILED;
		}
		// Each value sits in double quotes so that Taskd.splitCommand keeps it one word, including
		// the blanks in the staged device list.
		context.createChildTask("STUDY_ATTRIBUTES", TASK + " -s \"" + study + "\" -H \"" + device + "\" -a \""
				+ attributes + "\"");
		return CheckResult.OK;
	}

	public static void synchronizeAttributesToDevice(IMScriptContext context, String study, String device,
			boolean force) throws IMException {
		StoreState storeState = new StoreState(study);
		storeState.load();
		// Fresh store state is loaded on each call, and FAILED is turned into an exception.
		if (new StudyAttributes(study, device, context, storeState).setAttributes(force, false) != CheckResult.OK) {
			throw new IMException("Synchronizing the attributes of " + study + " to " + device + " failed");
		}
	}
}
