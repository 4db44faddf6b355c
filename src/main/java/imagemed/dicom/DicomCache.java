/*
 * Wraps DicomParser for a path on disk and reduces every read or parse failure to a null result.
 */
package imagemed.dicom;

import java.nio.file.Paths;

/**
 * Parses local DICOM files.
 */
public class DicomCache {

	/**
	 * @return the parsed Part 10 file; null when it can't be read or parsed
	 */
	public static DicomParser parseDicomObject(String path) {
		DicomParser parser = new DicomParser(Paths.get(path));
		return parser.parse(true, "") ? parser : null;
	}
}
