package com.erad.cloud.pacs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudStoreStub;
import dto.InstanceDeleteNotification;
import imagemed.dicom.DicomParser;
import imagemed.dicom.DicomTag;
import imagemed.dicom.DicomTags;
import imagemed.meta.Meta;
import imagemed.meta.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.DicomFiles;
import testsupport.TestEnv;

class CloudDicomStoreTest {
	private static final String STORE = System.getenv("CLOUD_DICOM_STORE_PATH");
	private static final DicomTag[] TAGS = {DicomTags.SopClassUID, DicomTags.DeviceOrigin};
	@TempDir
	Path data;
	private CloudStoreStub stub;
	private CloudDicomStore store;

	@BeforeEach
	void start() throws Exception {
		TestEnv.reset();
		stub = TestEnv.cloud(data);
		DicomFiles.write(data.resolve(STORE).resolve("1"), DicomFiles.CT, "1.2", "1.2.1", "1.2.1.1");
		DicomFiles.write(data.resolve(STORE).resolve("2"), DicomFiles.PBR, "1.2", "1.2.2", "1.2.2.1",
				"f215,1020", "DEV1");
		store = new CloudAccess().getDicomStoreForStudy("1.2");
	}

	@AfterEach
	void stop() {
		stub.stop();
	}

	@Test
	void answersFromTheStore() throws Exception {
		assertTrue(store.checkStudyExist("1.2"));
		assertTrue(store.checkInstanceExist("1.2", "1.2.2.1"));
		assertEquals(List.of("CT.1.2.1.1", "PbR.1.2.2.1"), CloudDicomHelper.getInstancesInStudy(store, "1.2"));
		assertEquals("1.2.2", CloudDicomHelper.getObjectSeriesUID(store, "1.2", "1.2.2.1"));
		assertEquals(Map.of(DicomTags.SopClassUID, DicomFiles.PBR, DicomTags.DeviceOrigin, "DEV1"),
				CloudDicomHelper.getObjectTagsValue(store, "1.2", "1.2.2.1", TAGS));
		Map<DicomTag, String> lacking = new HashMap<DicomTag, String>();
		lacking.put(DicomTags.SopClassUID, DicomFiles.CT);
		lacking.put(DicomTags.DeviceOrigin, null);
		assertEquals(lacking, CloudDicomHelper.getObjectTagsValue(store, "1.2", "1.2.1.1", TAGS));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.retrieveInstance("1.2", "1.2.1", "1.2.1.1", out);
		assertArrayEquals(Files.readAllBytes(data.resolve(STORE).resolve("1")), out.toByteArray());
		DicomParser parser = new DicomParser("1.2", "PbR.1.2.2.1");
		assertTrue(parser.parse(false, ""));
		assertEquals("DEV1", parser.getDataset().getElementValue(DicomTags.DeviceOrigin));
	}

	@Test
	void missingStudyOrInstance() throws Exception {
		assertFalse(store.checkStudyExist("9.9"));
		assertTrue(CloudDicomHelper.getInstancesInStudy(store, "9.9").isEmpty());
		assertFalse(store.checkInstanceExist("1.2", "9.9"));
		assertNull(CloudDicomHelper.getObjectSeriesUID(store, "1.2", "9.9"));
		assertTrue(CloudDicomHelper.getObjectTagsValue(store, "1.2", "9.9", TAGS).isEmpty());
		assertEquals(404, store.deleteInstance("1.2", "1.2.1", "9.9"));
		assertThrows(IOException.class, () -> store.retrieveInstance("1.2", "1.2.1", "9.9", new ByteArrayOutputStream()));
		assertFalse(new DicomParser("1.2", "CT.9.9").parse(false, ""));
	}

	@Test
	void anHttpErrorThrows() throws Exception {
		CloudDicomStore none = new CloudAccess().getDicomStoreForStudy("1.2", "projects/none");
		assertThrows(IOException.class, () -> none.checkStudyExist("1.2"));
		assertThrows(IOException.class, () -> CloudDicomHelper.getInstancesInStudy(none, "1.2"));
		stub.stop();
		assertThrows(IOException.class, () -> store.checkInstanceExist("1.2", "1.2.1.1"));
	}

	@Test
	void storePathFromMetaElseDefault() throws Exception {
		CloudAccess cloud = new CloudAccess();
		assertEquals(STORE, cloud.getStorePathFromMeta("1.2"));
		assertEquals(Status.OK_NEW, Meta.putMetaDoc("1.2", CloudAccess.STOREPATH_RECORD, true, "StorePath=p/other\n"));
		assertEquals(Status.EXISTS, Meta.putMetaDoc("1.2", CloudAccess.STOREPATH_RECORD, true, ""));
		assertEquals("p/other", cloud.getStorePathFromMeta("1.2"));
		assertEquals(Status.OK, Meta.putMetaDoc("1.2", CloudAccess.STOREPATH_RECORD, false, "StorePath=p/x"));
		assertEquals("p/x", cloud.getStorePathFromMeta("1.2"));
		assertTrue(Meta.getMetaDoc("1.2", "").getStatus().exists());
		assertEquals(Status.NOT_FOUND, Meta.getMetaDoc("9.9", "").getStatus());
		Files.createDirectories(data.resolve("p/x"));
		assertFalse(cloud.getDicomStoreForStudy("1.2").checkStudyExist("1.2"));
	}

	@Test
	void notificationJson() throws Exception {
		InstanceDeleteNotification n = new InstanceDeleteNotification();
		n.setUrl("p/dicomWeb/studies/1.2\"\\\n");
		assertEquals("{\"url\":\"p/dicomWeb/studies/1.2\\\"\\\\\\u000a\"}", n.toJsonString());
		assertEquals(Map.of("url", "p/dicomWeb/studies/1.2\"\\\n"), Json.parse(n.toJsonString()));
	}
}
