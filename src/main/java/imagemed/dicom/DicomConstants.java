package imagemed.dicom;

/**
 * DICOM constants of the program.
 */
public class DicomConstants {

	/**
	 * The prefix of the object names of a SOP class, e.g. "CT" for CT Image Storage.
	 */
	public static String getFilePrefix(String sopClassUID) {
		throw new UnsupportedOperationException("TODO");
	}
}
