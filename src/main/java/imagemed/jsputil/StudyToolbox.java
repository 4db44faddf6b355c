package imagemed.jsputil;

import imagemed.dicom.DicomTag;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Helpers about studies.
 */
public class StudyToolbox {

	public static boolean checkStudyExists(String study, String storePath) {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isOrder(String study) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getDICOMTag(String study, String file, DicomTag tag, String storePath) {
		throw new UnsupportedOperationException("TODO");
	}

	public static Collection<String> readRulesFromString(String content) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public static void collectObjectsByRules(String study, Collection<String> rules, TreeSet<String> objects,
			String storePath) {
		throw new UnsupportedOperationException("TODO");
	}

	public static Properties getStudyDataForLogs(String study) {
		throw new UnsupportedOperationException("TODO");
	}
}
