/*
 * Reads studies from the cloud store through CloudAccess and CloudDicomHelper, opening a store for
 * the study on every call. Store errors become log lines and a fallback result rather than
 * exceptions. Rule text parsed by readRulesFromString feeds collectObjectsByRules, which picks
 * object names out of the study's instance list. isOrder asks the meta records instead of the
 * store.
 */
package imagemed.jsputil;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;
import com.erad.cloud.pacs.CloudDicomStore;

import imagemed.dicom.DicomTag;
import imagemed.dicom.DicomTags;
import imagemed.meta.Meta;
import imagemed.util.Helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Helpers about studies in the cloud store. Forward rules are words separated by blanks: "study"
 * (the whole study) and "object:&lt;name&gt;"; an object matches the rules when one of them picks it.
 */
public class StudyToolbox {

	/**
	 * Whether the cloud store has the study; true when the store can't be asked, so that the caller
	 * does not take the study for deleted.
	 */
	public static boolean checkStudyExists(String study, String storePath) {
		try {
			return new CloudAccess().getDicomStoreForStudy(study, storePath).checkStudyExist(study);
		} catch (IOException e) {
			Helper.ERRORLOG("StudyToolbox", "Can't check whether study " + study + " exists: " + e.getMessage());
			return true;
		}
	}

	/**
	 * A study is an order while it has the meta record "order".
	 */
	public static boolean isOrder(String study) {
		// Any status other than OK or OK_NEW, including a read ERROR, counts as not an order.
		return Meta.getMetaDoc(study, "order").getStatus().exists();
	}

	/**
	 * The value of the tag of the object in the cloud store; null when it has none or the store
	 * can't be asked.
	 */
	public static String getDICOMTag(String study, String file, DicomTag tag, String storePath) {
		try {
			CloudDicomStore store = new CloudAccess().getDicomStoreForStudy(study, storePath);
			// The file name is turned into the instance UID before the store is asked, and only
			// the one tag is requested.
			return CloudDicomHelper.getObjectTagsValue(store, study, Helper.getInstanceUIDFromFileName(file),
					new DicomTag[] {tag}).get(tag);
		} catch (IOException e) {
			Helper.ERRORLOG("StudyToolbox", "Reading " + tag + " of " + study + "/" + file + ": " + e.getMessage());
			return null;
		}
	}

	public static Collection<String> readRulesFromString(String content) throws IOException {
		// Null and blank content give an empty rule set.
		String rules = content == null ? "" : content.trim();
		// Example: "object:b study  object:b" gives the sorted set [object:b, study], with the
		// duplicate dropped.
		return rules.isEmpty() ? new TreeSet<String>() : new TreeSet<String>(Arrays.asList(rules.split("\\s+")));
	}

	/**
	 * Adds the objects of the study that match the rules to objects.
	 */
	public static void collectObjectsByRules(String study, Collection<String> rules, TreeSet<String> objects,
			String storePath) {
		try {
			CloudDicomStore store = new CloudAccess().getDicomStoreForStudy(study, storePath);
			for (String object : CloudDicomHelper.getInstancesInStudy(store, study)) {
				// The "study" rule picks every object; otherwise the name must match exactly after
				// "object:". Results go into the caller's set, so entries already there stay and
				// duplicates collapse.
				if (rules.contains("study") || rules.contains("object:" + object)) {
					objects.add(object);
				}
			}
		} catch (IOException e) {
			// On a store error, objects collected before it stay in the set and the caller gets no
			// exception.
			Helper.ERRORLOG("StudyToolbox", "Collecting the objects of " + study + " by " + rules + ": " + e.getMessage());
		}
	}

	/**
	 * The patient name (PNAME) and modality (MODALITY) of the study for the logs, read from its first
	 * object that is not a PbR; empty when the store can't be asked.
	 */
	public static Properties getStudyDataForLogs(String study) {
		Properties data = new Properties();
		try {
			// This overload of getDicomStoreForStudy takes no store path.
			CloudDicomStore store = new CloudAccess().getDicomStoreForStudy(study);
			List<String> objects = CloudDicomHelper.getInstancesInStudy(store, study);
			// Example: from [PbR.1, CT.2] the pick is CT.2, from [PbR.1] alone it falls back to
			// PbR.1, and an empty study reads no tags.
			String object = objects.stream().filter(o -> !o.startsWith("PbR.")).findFirst()
					.orElse(objects.isEmpty() ? null : objects.get(0));
			if (object != null) {
				Map<DicomTag, String> tags = CloudDicomHelper.getObjectTagsValue(store, study,
						Helper.getInstanceUIDFromFileName(object),
						new DicomTag[] {DicomTags.PatientName, DicomTags.Modality});
				// Null values are skipped, so a missing tag leaves its key out; Properties would
				// reject a null value.
				tags.forEach((tag, value) -> {
					if (value != null) {
						data.setProperty(tag.equals(DicomTags.PatientName) ? "PNAME" : "MODALITY", value);
					}
				});
			}
		} catch (IOException e) {
			Helper.ERRORLOG("StudyToolbox", "Reading the log data of " + study + ": " + e.getMessage());
		}
		return data;
	}
}
