package com.erad.cloud.pacs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A DICOMweb store of the cloud.
 */
public class CloudDicomStore {

	public boolean checkStudyExist(String study) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean checkInstanceExist(String study, String instance) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public void retrieveInstance(String study, String series, String instance, OutputStream out) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public int deleteInstance(String study, String series, String instance) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}
}
