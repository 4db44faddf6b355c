package imagemed.dcprocessing;

import com.erad.pacs.services.usermanager.client.Session;

import imagemed.meta.Meta;
import imagemed.meta.Status;
import imagemed.taskd.IMScriptContext;

import java.io.IOException;
import java.util.Vector;

/**
 * Forwards whole studies to a device.
 */
public class StudyForwarder {

	public static boolean forwardStudy(Session session, IMScriptContext context, String study, String host,
			String user, boolean keepSendingUpdates, Vector<String> rules, boolean wait) {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean forwardStudies(Session session, IMScriptContext context, Vector<String> studies,
			String host, String user, boolean keepSendingUpdates, boolean wait, boolean check) {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * Whether the forwards of objects of the study to the host are logged at study level too: while
	 * the study has the meta record "fwdlog_&lt;host&gt;", which marks a forward of the whole study.
	 */
	public static boolean needLog(String study, String host) throws IOException {
		Status status = Meta.getMetaDoc(study, "fwdlog_" + host).getStatus();
		if (status == Status.ERROR) {
			throw new IOException("Can't read the record fwdlog_" + host + " of " + study);
		}
		return status.exists();
	}
}
