package com.erad.cloud.pacs;

import imagemed.dicom.DicomTag;
import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A DICOMweb store of the cloud, at CLOUD_DICOM_ENDPOINT/storePath/dicomWeb: QIDO searches answered
 * in DICOM JSON, WADO retrieve of the Part 10 instance, and delete of an instance.
 */
public class CloudDicomStore {
	private final String base;

	CloudDicomStore(String storePath) {
		base = IMEnvBase.getEnv("CLOUD_DICOM_ENDPOINT") + "/" + storePath + "/dicomWeb/";
	}

	public boolean checkStudyExist(String study) throws IOException {
		return !search("studies?StudyInstanceUID=" + study).isEmpty();
	}

	public boolean checkInstanceExist(String study, String instance) throws IOException {
		return !searchInstances(study, instance).isEmpty();
	}

	public void retrieveInstance(String study, String series, String instance, OutputStream out) throws IOException {
		HttpURLConnection c = open(instancePath(study, series, instance), "GET");
		c.setRequestProperty("Accept", "application/dicom; transfer-syntax=*");
		check(c);
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
	}

	/**
	 * @return the HTTP status of the delete: 200 when deleted, 404 when the store has no such instance
	 */
	public int deleteInstance(String study, String series, String instance) throws IOException {
		HttpURLConnection c = open(instancePath(study, series, instance), "DELETE");
		int code = c.getResponseCode();
		c.disconnect();
		return code;
	}

	/**
	 * The instances of a study in DICOM JSON, only the one given when instance is not null, with the
	 * extra fields asked for.
	 */
	List<Map<String, Object>> searchInstances(String study, String instance, DicomTag... fields) throws IOException {
		StringBuilder query = new StringBuilder("studies/").append(study).append("/instances?");
		if (instance != null) {
			query.append("SOPInstanceUID=").append(instance).append('&');
		}
		for (DicomTag tag : fields) {
			query.append("includefield=").append(CloudDicomHelper.key(tag)).append('&');
		}
		return search(query.substring(0, query.length() - 1));
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> search(String query) throws IOException {
		HttpURLConnection c = open(query, "GET");
		c.setRequestProperty("Accept", "application/dicom+json");
		if (c.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
			return new ArrayList<Map<String, Object>>();
		}
		check(c);
		try (InputStream in = c.getInputStream()) {
			Object answer = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (!(answer instanceof List)) {
				throw new IOException("GET " + c.getURL() + ": not a JSON array");
			}
			return (List<Map<String, Object>>) answer;
		}
	}

	private static String instancePath(String study, String series, String instance) {
		return "studies/" + study + "/series/" + series + "/instances/" + instance;
	}

	private HttpURLConnection open(String path, String method) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	private static void check(HttpURLConnection c) throws IOException {
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(c.getRequestMethod() + " " + c.getURL() + ": HTTP " + c.getResponseCode());
		}
	}
}
