package imagemed.dotcom;

import imagemed.exception.IMException;
import imagemed.taskd.IMScriptContext;
import imagemed.util.StoreState;

/**
 * The attributes of a study that are kept on the dotcom devices it is staged to.
 */
public class StudyAttributes {
	public enum CheckResult {
		OK, FAILED
	}

	public StudyAttributes(String study, String device, IMScriptContext context, StoreState storeState) {
		throw new UnsupportedOperationException("TODO");
	}

	public CheckResult setAttributes(boolean force, boolean wait) throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public static void synchronizeAttributesToDevice(IMScriptContext context, String study, String device,
			boolean force) throws IMException {
		throw new UnsupportedOperationException("TODO");
	}
}
