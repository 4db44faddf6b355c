package imagemed.dicom;

/**
 * Parses local DICOM files.
 */
public class DicomCache {

	public static DicomParser parseDicomObject(String path) {
		throw new UnsupportedOperationException("TODO");
	}
}
