package imagemed.dicom;

import com.erad.pacs.services.usermanager.client.Session;

import imagemed.taskd.IMScriptContext;

/**
 * Starts the registration of a received object.
 */
public class RegisterDicomFile {

	public static void startDcreg(Session session, IMScriptContext context, String study, String file,
			String storage, boolean reindex, String receivedFrom, boolean isDirect, boolean isFromObsolete,
			String delta, boolean hasPixels, String studyDate, boolean wormhole, String storePath) {
		throw new UnsupportedOperationException("TODO");
	}
}
