package com.erad.cloud.pacs;

import imagemed.imsession.IMEnvBase;
import imagemed.meta.Meta;
import imagemed.meta.MetaContent;
import imagemed.util.IMProperties;

import java.io.IOException;

/**
 * Picks the cloud DICOM store of a study: the store path given, else the one the study's meta
 * record "storepath" names (StorePath=...), else the default CLOUD_DICOM_STORE_PATH.
 */
public class CloudAccess {
	/** The meta record that names the store of a study. */
	public static final String STOREPATH_RECORD = "storepath";

	public CloudDicomStore getDicomStoreForStudy(String study) throws IOException {
		return getDicomStoreForStudy(study, null);
	}

	public CloudDicomStore getDicomStoreForStudy(String study, String storePath) throws IOException {
		if (storePath == null || storePath.isEmpty()) {
			storePath = getStorePathFromMeta(study);
		}
		return new CloudDicomStore(storePath);
	}

	public String getStorePathFromMeta(String study) throws IOException {
		MetaContent record = Meta.getMetaDoc(study, STOREPATH_RECORD);
		IMProperties prp = new IMProperties();
		if (record.getStatus().exists() && prp.recReadFromString(record.getContent())
				&& !prp.getProperty("StorePath", "").isEmpty()) {
			return prp.getProperty("StorePath");
		}
		String storePath = IMEnvBase.getEnv("CLOUD_DICOM_STORE_PATH");
		if (storePath == null) {
			throw new IOException("No store path for study " + study + ": CLOUD_DICOM_STORE_PATH is not set");
		}
		return storePath;
	}
}
