package cases;

import imagemed.taskd.IMScriptContext;

/**
 * Forwards received objects to the devices that get them automatically.
 */
public class DcAutoForward {

	public static void startForwardToDev(IMScriptContext context, String study, String file, String pbrFile,
			String priorityDelta, String host, String user, boolean wait, String storePath) {
		throw new UnsupportedOperationException("TODO");
	}
}
