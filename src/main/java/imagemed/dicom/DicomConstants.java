/*
 * Maps storage SOP class UIDs to the short prefixes of object names, by exact match against a
 * table filled once in the static initializer.
 */
package imagemed.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * DICOM constants of the program.
 */
public class DicomConstants {
	/** Storage SOP classes are 1.2.840.10008.5.1.4.1.1.x. */
	private static final String STORAGE = "1.2.840.10008.5.1.4.1.1.";
	/** The prefixes by the storage SOP class, after STORAGE. */
	private static final Map<String, String> PREFIXES = new HashMap<String, String>();

	static {
		// These are suffixes after STORAGE, and related classes can share a prefix: 1.1 and 1.1.1
		// are both DX.
		String[][] prefixes = {{"1", "CR"}, {"1.1", "DX"}, {"1.1.1", "DX"}, {"1.2", "MG"}, {"1.2.1", "MG"},
				{"2", "CT"}, {"2.1", "CT"}, {"4", "MR"}, {"4.1", "MR"}, {"3.1", "US"}, {"6.1", "US"},
				{"7", "SC"}, {"7.1", "SC"}, {"7.2", "SC"}, {"7.3", "SC"}, {"7.4", "SC"}, {"12.1", "XA"},
				{"12.2", "RF"}, {"20", "NM"}, {"128", "PT"}, {"11.1", "PbR"}};
		for (String[] p : prefixes) {
			PREFIXES.put(STORAGE + p[0], p[1]);
		}
	}

	/**
	 * The prefix of the object names of a SOP class, e.g. "CT" for CT Image Storage, "SRt" for the SR
	 * classes, "PbR" for the Grayscale Softcopy Presentation State; "OT" for any other class.
	 */
	public static String getFilePrefix(String sopClassUID) {
		if (sopClassUID == null) {
			return "OT";
		} else if (sopClassUID.startsWith(STORAGE + "88.")) {
			return "SRt";
		}
		// Only exact matches count: STORAGE + "2" is CT, but an unlisted suffix such as "2.9"
		// falls to OT.
		return PREFIXES.getOrDefault(sopClassUID, "OT");
	}
}
