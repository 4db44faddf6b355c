/*
 * Runs the CleanupInstanceFromCloud task through TestEnv.taskd against a CloudStoreStub that
 * serves the CLOUD_DICOM_STORE_PATH directory inside a temporary folder. Two instances of one
 * series are written there before each test. Each test checks the task's exit codes, which files
 * remain in the store, and the delete notifications the stub received on NOTIFICATION. Exit code 0
 * means the task is done; 1 means it stays queued for a retry, and its Retry property counts the
 * attempts.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudStoreStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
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
	/**
	 * Only instance 1.2.3.1.1 (a.dcm) is deleted, so b.dcm, instance 1.2.3.1.2 of the same series,
	 * must survive every run.
	 */
	private static final String[] COMMAND = {"cases.CleanupInstanceFromCloud", "-s", "1.2.3", "-e", "1.2.3.1", "-o",
			"1.2.3.1.1", "-g", STORE};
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
		// The map's values are the exit codes of the tasks run, so List.of(0) means exactly one
		// task ran and it finished.
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd(COMMAND).values()));
		assertFalse(Files.exists(data.resolve(STORE).resolve("a.dcm")));
		assertTrue(Files.exists(data.resolve(STORE).resolve("b.dcm")));
		List<CloudStoreStub.Received> sent = stub.received(NOTIFICATION);
		assertEquals(1, sent.size());
		// The notification names the study, not the instance: the store path, then
		// /dicomWeb/studies/, then the study UID, inside a JSON url field.
		assertEquals("{\"url\":\"" + STORE + "/dicomWeb/studies/1.2.3\"}", sent.get(0).body);
		assertTrue(sent.get(0).authorization.startsWith("Bearer "));

		// already gone: done, and no second notification
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd(COMMAND).values()));
		assertEquals(1, stub.received(NOTIFICATION).size());
		assertTrue(TestEnv.queued().isEmpty());
	}

	@Test
	void aStoreErrorKeepsTheTaskQueued() throws Exception {
		// The stub holds no store at this path, so the store call fails: exit 1, the task stays
		// queued and a.dcm is untouched.
		assertEquals(List.of(1), List.copyOf(TestEnv.taskd("cases.CleanupInstanceFromCloud", "-s", "1.2.3", "-e",
				"1.2.3.1", "-o", "1.2.3.1.1", "-g", "projects/none/dicomStores/none").values()));
		assertEquals(1, TestEnv.queued().size());
		assertTrue(Files.exists(data.resolve(STORE).resolve("a.dcm")));
		assertTrue(stub.received(NOTIFICATION).isEmpty());
	}

	@Test
	void aRefusedDeleteAndAFailedNotificationAreRetried() throws Exception {
		Path a = data.resolve(STORE).resolve("a.dcm");
		Files.setPosixFilePermissions(a, PosixFilePermissions.fromString("r--r--r--"));
		assertEquals(List.of(1), List.copyOf(TestEnv.taskd(COMMAND).values())); // the store answers 403
		assertTrue(Files.exists(a));

		// the retry deletes it, but the notification fails: the daemon started with a failing endpoint
		Files.setPosixFilePermissions(a, PosixFilePermissions.fromString("rw-r--r--"));
		// A separate Taskd JVM is started because the notification URL is read from the
		// environment, which this test process cannot change. Its classpath is target/classes plus
		// the list in target/classpath.txt.
		ProcessBuilder daemon = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes:" + Files.readString(Path.of("target/classpath.txt")).trim(),
				"imagemed.taskd.Taskd").inheritIO();
		daemon.environment().put("INSTANCE_DELETE_OS_NOTIFICATION_URL",
				System.getenv("INSTANCE_DELETE_OS_NOTIFICATION_URL") + "/fail");
		assertEquals(0, daemon.start().waitFor());
		assertFalse(Files.exists(a));
		// Retry is 2 here: one attempt ended on the refused delete and one on the failed
		// notification.
		assertEquals("2", TestEnv.queued().get(0).getProperty("Retry"));

		// the next retry finds it gone and notifies
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd().values()));
		assertEquals(1, stub.received(NOTIFICATION).size());
	}
}
