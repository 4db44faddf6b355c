package com.erad.cloud.pacs;

import imagemed.dicom.DicomTag;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Queries of the cloud DICOM store.
 */
public class CloudDicomHelper {

	public static String getObjectSeriesUID(CloudDicomStore store, String study, String instance) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public static Map<DicomTag, String> getObjectTagsValue(CloudDicomStore store, String study, String instance,
			DicomTag[] tags) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public static List<String> getInstancesInStudy(CloudDicomStore store, String study) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}
}
