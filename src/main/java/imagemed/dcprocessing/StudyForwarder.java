/*
 * Turns a study forward into one queued FORWARD_OBJECT task per selected object. Each study in the
 * whitespace-separated list is handled on its own: its instances are listed from the cloud store
 * and, if rules are given, filtered through them. A failing study is logged and makes the result
 * false, but the remaining studies are still queued.
 */
package imagemed.dcprocessing;

import com.erad.pacs.services.usermanager.client.Session;

import cases.DcAutoForward;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;

import imagemed.exception.IMException;
import imagemed.jsputil.StudyToolbox;
import imagemed.meta.Meta;
import imagemed.meta.Status;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;
import imagemed.util.StoreState;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Forwards whole studies to a device.
 */
public class StudyForwarder {

	/**
	 * Queues one FORWARD_OBJECT task (ObjectForward) per object of each of the studies (separated by
	 * white space) in the cloud store, only those the rules select when rules are given. With
	 * keepSendingUpdates the host joins the study's ForwardDevices, so later updates follow.
	 *
	 * @return true when every object was queued
	 */
	public static boolean forwardStudy(Session session, IMScriptContext context, String study, String host,
			String user, boolean keepSendingUpdates, Vector<String> rules, boolean wait) {
		// White space splits the list, so "A B" forwards A and then B; blank input is an error.
		StringTokenizer studies = new StringTokenizer(study);
		if (!studies.hasMoreTokens()) {
			Helper.ERRORLOG("StudyForwarder", "No study to forward to " + host);
			return false;
		}
		boolean bResult = true;
		while (studies.hasMoreTokens()) {
			// &= keeps the loop going after a failure, so one bad study does not stop the others.
			bResult &= forwardOneStudy(context, studies.nextToken(), host, user, keepSendingUpdates, rules);
		}
		return bResult;
	}

	public static boolean forwardStudies(Session session, IMScriptContext context, Vector<String> studies,
			String host, String user, boolean keepSendingUpdates, boolean wait, boolean check) {
		// Joining with spaces reuses forwardStudy without rules, which requires that study ids
		// contain no white space.
		return forwardStudy(session, context, String.join(" ", studies), host, user, keepSendingUpdates, null, wait);
	}

	private static boolean forwardOneStudy(IMScriptContext context, String study, String host, String user,
			boolean keepSendingUpdates, Vector<String> rules) {
		try {
			if (keepSendingUpdates) {
				StoreState storeState = new StoreState(study);
				// This runs before anything is queued, so a failure here queues nothing for the
				// study.
				storeState.setMode(1);
				storeState.modify(new Vector<String>(List.of("--fwddevice", host)));
			}
			CloudAccess cloud = new CloudAccess();
			String storePath = cloud.getStorePathFromMeta(study);
			List<String> objects = CloudDicomHelper.getInstancesInStudy(cloud.getDicomStoreForStudy(study, storePath),
					study);
			TreeSet<String> selected = null;
			// A rules list that names "study" selects everything, the same as no rules; otherwise
			// only the objects StudyToolbox collects are sent, kept sorted and unique by the
			// TreeSet.
			if (rules != null && !rules.contains("study")) {
				selected = new TreeSet<String>();
				StudyToolbox.collectObjectsByRules(study, rules, selected, storePath);
			}
			for (String object : objects) {
				if (selected == null || selected.contains(object)) {
					// Each object becomes its own task and is given the study's storePath, so
					// every task reads from the same store.
					DcAutoForward.startForwardToDev(context, study, object, null, null, host, user, false, storePath);
				}
			}
			// Logs the selected set when rules apply, otherwise the full list.
			Helper.INFOLOG("Forward of " + study + " to " + host + ": " + (selected == null ? objects : selected)
					+ " queued");
			return true;
		} catch (IOException | IMException e) {
			Helper.ERRORLOG("StudyForwarder", "Forward of " + study + " to " + host + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Whether the forwards of objects of the study to the host are logged at study level too: while
	 * the study has the meta record "fwdlog_&lt;host&gt;", which marks a forward of the whole study.
	 */
	public static boolean needLog(String study, String host) throws IOException {
		// ERROR becomes an exception, so a failed read is not taken for a missing record.
		Status status = Meta.getMetaDoc(study, "fwdlog_" + host).getStatus();
		if (status == Status.ERROR) {
			throw new IOException("Can't read the record fwdlog_" + host + " of " + study);
		}
		return status.exists();
	}
}
