package imagemed.dcprocessing;

import com.erad.pacs.services.usermanager.client.Session;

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

	public static boolean needLog(String study, String host) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}
}
