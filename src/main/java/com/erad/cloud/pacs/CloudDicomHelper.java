package com.erad.cloud.pacs;

import imagemed.dicom.DicomConstants;
import imagemed.dicom.DicomTag;
import imagemed.dicom.DicomTags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries of the cloud DICOM store.
 */
public class CloudDicomHelper {

	/**
	 * @return the series of the instance; null when the study has no such instance
	 */
	public static String getObjectSeriesUID(CloudDicomStore store, String study, String instance) throws IOException {
		return getObjectTagsValue(store, study, instance, new DicomTag[] {DicomTags.SeriesInstanceUID})
				.get(DicomTags.SeriesInstanceUID);
	}

	/**
	 * @return the values of the tags the store returned for the instance (null for one returned
	 *         empty); the map is empty when the study has no such instance
	 */
	public static Map<DicomTag, String> getObjectTagsValue(CloudDicomStore store, String study, String instance,
			DicomTag[] tags) throws IOException {
		Map<DicomTag, String> values = new LinkedHashMap<DicomTag, String>();
		for (Map<String, Object> found : store.searchInstances(study, instance, tags)) {
			for (DicomTag tag : tags) {
				if (found.containsKey(key(tag))) {
					values.put(tag, value(found, tag));
				}
			}
		}
		return values;
	}

	/**
	 * @return the object names of the study, such as "CT.1.2.3"; empty when the store has no such study
	 */
	public static List<String> getInstancesInStudy(CloudDicomStore store, String study) throws IOException {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> found : store.searchInstances(study, null)) {
			names.add(DicomConstants.getFilePrefix(value(found, DicomTags.SopClassUID)) + "."
					+ value(found, DicomTags.SopInstanceUID));
		}
		return names;
	}

	/**
	 * The DICOM JSON key of a tag, e.g. "0020000E".
	 */
	static String key(DicomTag tag) {
		return String.format("%04X%04X", tag.getGroup(), tag.getElement());
	}

	/**
	 * The value of an attribute of a DICOM JSON object as text: values joined by '\', a person name
	 * by its alphabetic form; "" when the attribute has no value, null when it is missing.
	 */
	@SuppressWarnings("unchecked")
	private static String value(Map<String, Object> found, DicomTag tag) {
		Object attribute = found.get(key(tag));
		if (!(attribute instanceof Map)) {
			return null;
		}
		Object values = ((Map<String, Object>) attribute).get("Value");
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (values instanceof List) {
			for (Object v : (List<Object>) values) {
				if (sb.length() > 0) {
					sb.append('\\');
				}
				sb.append(v instanceof Map ? ((Map<String, Object>) v).get("Alphabetic") : v);
			}
		}
		return sb.toString();
	}
}
