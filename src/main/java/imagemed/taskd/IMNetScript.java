/*
 * Puts a peer check around a task's run. Taskd calls batchOpen first, runs the command only when
 * it returns 0, and then always calls batchClose. By default a peer marked down delays the task by
 * returning 1.
 */
package imagemed.taskd;

import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;

import java.util.Properties;

/**
 * A task that talks to a peer; the daemon opens a batch to the peer before it runs the task and
 * closes it afterwards.
 */
public abstract class IMNetScript extends IMScript {

	protected abstract String getPeer(Properties args);

	/**
	 * 0 when the peer may be used, positive to retry later, negative when it can't be.
	 */
	protected int batchOpen(Properties args, int retry) {
		return isPeerDown(getPeer(args)) ? 1 : 0;
	}

	protected boolean batchClose(Properties args, int retry) {
		return true;
	}

	/**
	 * A peer is down while its device config says Down=yes.
	 */
	protected boolean isPeerDown(String peer) {
		// An unset DICOM_VAR or a missing device file reads as not down.
		return "yes".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + peer + ".cfg",
				"Down"));
	}
}
