package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudStoreStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.DicomFiles;
import testsupport.TestEnv;

class CleanupInstanceFromCloudTest {
	private static final String STORE = System.getenv("CLOUD_DICOM_STORE_PATH");
	private static final String NOTIFICATION = "/dhos/publish/object_delete";
	@TempDir
	Path data;
	private CloudStoreStub stub;

	@BeforeEach
	void start() throws Exception {
		TestEnv.reset();
		stub = TestEnv.cloud(data);
		DicomFiles.write(data.resolve(STORE).resolve("a.dcm"), DicomFiles.CT, "1.2.3", "1.2.3.1", "1.2.3.1.1");
		DicomFiles.write(data.resolve(STORE).resolve("b.dcm"), DicomFiles.CT, "1.2.3", "1.2.3.1", "1.2.3.1.2");
	}

	@AfterEach
	void stop() {
		stub.stop();
	}

	@Test
	void deletesTheInstanceAndNotifiesOnce() throws Exception {
		String[] command = {"cases.CleanupInstanceFromCloud", "-s", "1.2.3", "-e", "1.2.3.1", "-o", "1.2.3.1.1", "-g", STORE};
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd(command).values()));
		assertFalse(Files.exists(data.resolve(STORE).resolve("a.dcm")));
		assertTrue(Files.exists(data.resolve(STORE).resolve("b.dcm")));
		List<CloudStoreStub.Received> sent = stub.received(NOTIFICATION);
		assertEquals(1, sent.size());
		assertEquals("{\"url\":\"" + STORE + "/dicomWeb/studies/1.2.3\"}", sent.get(0).body);
		assertTrue(sent.get(0).authorization.startsWith("Bearer "));

		// already gone: done, and no second notification
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd(command).values()));
		assertEquals(1, stub.received(NOTIFICATION).size());
		assertTrue(TestEnv.queued().isEmpty());
	}

	@Test
	void aStoreErrorKeepsTheTaskQueued() throws Exception {
		assertEquals(List.of(1), List.copyOf(TestEnv.taskd("cases.CleanupInstanceFromCloud", "-s", "1.2.3", "-e",
				"1.2.3.1", "-o", "1.2.3.1.1", "-g", "projects/none/dicomStores/none").values()));
		assertEquals(1, TestEnv.queued().size());
		assertTrue(Files.exists(data.resolve(STORE).resolve("a.dcm")));
		assertTrue(stub.received(NOTIFICATION).isEmpty());
	}
}
