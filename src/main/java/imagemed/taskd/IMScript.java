/*
 * Sets the contract Taskd drives. Taskd builds the task by reflection with a no-argument
 * constructor, calls parseArguments and then runCommand, asks getWatsonMessage with the return
 * code, and calls cleanup only when it removes the task file. The display, property and resource
 * hooks feed the daemon's log line and do nothing by default.
 */
package imagemed.taskd;

import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;
import com.erad.pacs.services.usermanager.client.Session;

import imagemed.util.DrWatson;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A task of the task daemon: it parses its options, runs and cleans up after itself.
 */
public abstract class IMScript {

	/**
	 * Parses the options of the task into prpArgs; false drops the task.
	 */
	protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

	/**
	 * Runs the task: 0 done, negative failed for good, positive retry later.
	 */
	protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext context);

	/**
	 * Called only when the task is finished for good or collapsed, never before a retry. Its
	 * errors are logged, and the task file is deleted anyway.
	 */
	protected void cleanup(Properties args) {
	}

	protected String toPrintString(Properties args) {
		return getClass().getSimpleName() + " " + args;
	}

	protected String getDisplayName(Properties args) {
		return getClass().getSimpleName();
	}

	/**
	 * Properties shown to the operator: "1PST" the study, "1PPE" the peer; unknown ones are null.
	 */
	protected String getProperty(String property, Properties args) {
		// Subclasses override this to fill the study and peer fields of Taskd's log line.
		return null;
	}

	protected List<String> getResources(Properties args) {
		return new ArrayList<String>();
	}

	protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
		return null;
	}

	/**
	 * The session of the task daemon, under which the tasks act.
	 */
	protected Session getTaskdSession() throws InvalidKeyException, SessionException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException, SignatureException,
			IOException {
		// All tasks share the single session that Taskd creates when its class loads.
		return Taskd.getSession();
	}
}
