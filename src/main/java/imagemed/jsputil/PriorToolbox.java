package imagemed.jsputil;

import imagemed.exception.IMException;
import imagemed.taskd.IMScriptContext;
import imagemed.util.StoreState;

/**
 * Retrieval of prior studies.
 */
public class PriorToolbox {

	public static void startAutoretrieving(IMScriptContext context, String study, StoreState storeState)
			throws IMException {
		throw new UnsupportedOperationException("TODO");
	}
}
