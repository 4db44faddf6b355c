package com.erad.cloud.pacs;

import java.io.IOException;

/**
 * Picks the cloud DICOM store of a study.
 */
public class CloudAccess {

	public CloudDicomStore getDicomStoreForStudy(String study) throws IOException {
		return getDicomStoreForStudy(study, null);
	}

	public CloudDicomStore getDicomStoreForStudy(String study, String storePath) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public String getStorePathFromMeta(String study) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}
}
