package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudStoreStub;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.DicomFiles;
import testsupport.TestEnv;

/**
 * ObjectForward and BlueLineForward from the start, with the cloud stand-in and dcmtk's storescp as
 * device DEV1.
 */
class ObjectForwardTest {
	private static final String STORE = System.getenv("CLOUD_DICOM_STORE_PATH");
	private static final String CT = "CT.1.2.3.1.1";
	private static final String PBR = "PbR.1.2.3.9.1";
	@TempDir
	Path dir;
	private CloudStoreStub stub;
	private Process storescp;
	private int port;

	@BeforeEach
	void start() throws Exception {
		TestEnv.reset();
		stub = new CloudStoreStub(URI.create(System.getenv("CLOUD_DICOM_ENDPOINT")).getPort(), dir);
		stub.start();
		DicomFiles.write(dir.resolve(STORE).resolve("ct"), DicomFiles.CT, "1.2.3", "1.2.3.1", "1.2.3.1.1");
		DicomFiles.write(dir.resolve(STORE).resolve("pbr"), DicomFiles.PBR, "1.2.3", "1.2.3.9", "1.2.3.9.1");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.createDirectories(dir.resolve("rx"));
		storescp = new ProcessBuilder("storescp", "-od", dir.resolve("rx").toString(), String.valueOf(port)).start();
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		TestEnv.device("DEV1", "D", "127.0.0.1", "DEV1", port, null);
	}

	@AfterEach
	void stop() {
		storescp.destroy();
		stub.stop();
	}

	private List<Integer> forward(String host) throws Exception {
		return List.copyOf(TestEnv.taskd("cases.ObjectForward", "-s", "1.2.3", "-o", CT, "-H", host, "-u", "alice", "-g",
				STORE).values());
	}

	private List<String> counts(String field) throws Exception {
		return TestEnv.query("SELECT CNT FROM jobtracker WHERE FIELD = ?", field);
	}

	@Test
	void sendsTheObjectAndCountsIt() throws Exception {
		assertEquals(List.of(0), forward("DEV1"));
		assertTrue(Files.exists(dir.resolve("rx").resolve("CT.1.2.3.1.1")));
		assertEquals(List.of("1"), counts("JTNS"));
	}

	@Test
	void sendOutcomeGivesReturnCodeAndCounter() throws Exception {
		// no such device: done, nothing to retry
		assertEquals(List.of(0), forward("NODEV"));
		assertEquals(List.of("1"), counts("JTNS"));
		// device down: retried later
		storescp.destroy();
		storescp.waitFor();
		assertEquals(List.of(1), forward("DEV1"));
		assertEquals(List.of("1"), counts("JTNR"));
		assertEquals(1, TestEnv.queued().size());
	}

	@Test
	void blueLineSendsTheLocalFileWithThePbrAndDeletesIt() throws Exception {
		Path local = TestEnv.dir("TMP").resolve("SRt.1.2.3.5.1");
		DicomFiles.write(local, "1.2.840.10008.5.1.4.1.1.88.11", "1.2.3", "1.2.3.5", "1.2.3.5.1");
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.BlueLineForward", "-s", "1.2.3", "-o",
				local.toString(), "-H", "DEV1", "-r", PBR).values()));
		assertTrue(Files.exists(dir.resolve("rx").resolve("SRt.1.2.3.5.1")));
		assertTrue(Files.exists(dir.resolve("rx").resolve("PSg.1.2.3.9.1")));
		assertFalse(Files.exists(local));
	}
}
