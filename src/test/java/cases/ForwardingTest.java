/*
 * Starts a CloudStoreStub holding a CT and a PbR instance of study 1.2.3. It also starts a
 * storescp process on a free local port, which writes received files into rx and is registered as
 * device DEV1. Each test runs a task through TestEnv.taskd and checks exit codes, the files
 * arriving in rx, rows in the jobtracker and refcounts tables, and requests the stub received. A
 * device given a router name is reached by a post to /router/forward on the stub, not by a DICOM
 * send.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudStoreStub;

import imagemed.meta.Meta;

import java.net.ServerSocket;
import java.net.Socket;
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
 * The forwarding tasks (ObjectForward, BlueLineForward, Forward) and CommitmentSender from the start,
 * with the cloud stand-in and dcmtk's storescp as device DEV1.
 */
class ForwardingTest {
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
		stub = TestEnv.cloud(dir);
		DicomFiles.write(dir.resolve(STORE).resolve("ct"), DicomFiles.CT, "1.2.3", "1.2.3.1", "1.2.3.1.1");
		DicomFiles.write(dir.resolve(STORE).resolve("pbr"), DicomFiles.PBR, "1.2.3", "1.2.3.9", "1.2.3.9.1");
		// Port 0 lets the system pick a free port; the socket is closed again at once so storescp
		// can listen on that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.createDirectories(dir.resolve("rx"));
		storescp = new ProcessBuilder("storescp", "-od", dir.resolve("rx").toString(), String.valueOf(port)).start();
		// Polls up to 50 times, 100 ms apart, until storescp accepts a connection, so the first
		// send does not hit a port that is not yet listening.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// The last argument is the router name; null puts DEV1 behind no router, so it gets a
		// direct DICOM send.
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

	/**
	 * Returns the CNT values of jobtracker rows for one FIELD. A success and an unknown device
	 * both count under JTNS; a send left for a retry counts under JTNR.
	 */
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
	void editChangesGoToASameRouterDeviceThroughTheRouter() throws Exception {
		// RT1 and RT0 share router R1, and the study's OwnerDevice is RT0. With -E the object
		// therefore goes to RT1 as a router post whose rules field begins with object: and the
		// file name.
		TestEnv.device("RT1", "D", "127.0.0.3", "RT1", 104, "R1");
		TestEnv.device("RT0", "D", "127.0.0.4", "RT0", 104, "R1");
		Meta.putMetaDoc("1.2.3", "storestate.rec", false, "OwnerDevice=RT0\n");
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.ObjectForward", "-s", "1.2.3", "-o", CT, "-H", "RT1",
				"-E", "-g", STORE).values()));
		assertEquals(List.of("1"), counts("JTNS"));
		assertEquals(1, stub.received("/router/forward").size());
		assertTrue(stub.received("/router/forward").get(0).body.contains("\"rules\":\"object:" + CT + " "));
	}

	@Test
	void blueLineSendsTheLocalFileWithThePbrAndDeletesIt() throws Exception {
		// The local file is placed in TMP. BlueLineForward sends it together with the PbR given by
		// -r, which arrives named PSg, and then removes the local file.
		Path local = TestEnv.dir("TMP").resolve("SRt.1.2.3.5.1");
		DicomFiles.write(local, "1.2.840.10008.5.1.4.1.1.88.11", "1.2.3", "1.2.3.5", "1.2.3.5.1");
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.BlueLineForward", "-s", "1.2.3", "-o",
				local.toString(), "-H", "DEV1", "-r", PBR).values()));
		assertTrue(Files.exists(dir.resolve("rx").resolve("SRt.1.2.3.5.1")));
		assertTrue(Files.exists(dir.resolve("rx").resolve("PSg.1.2.3.9.1")));
		assertFalse(Files.exists(local));
	}

	@Test
	void forwardSendsEveryObjectOfTheStudiesAndReleasesItsHolders() throws Exception {
		DicomFiles.write(dir.resolve(STORE).resolve("mr"), DicomFiles.MR, "1.2.4", "1.2.4.1", "1.2.4.1.1");
		// Four zero codes, matching the Forward task itself plus one per object of the two
		// studies: the CT and PbR of 1.2.3 and the MR of 1.2.4.
		assertEquals(List.of(0, 0, 0, 0), List.copyOf(TestEnv.taskd("cases.Forward", "-s", "1.2.3 1.2.4", "-H", "DEV1",
				"-u", "bob").values()));
		for (String file : new String[] {CT, "PSg.1.2.3.9.1", "MR.1.2.4.1.1"}) {
			assertTrue(Files.exists(dir.resolve("rx").resolve(file)), file);
		}
		// An empty refcounts table shows that every holder taken during the forward was released.
		assertTrue(TestEnv.query("SELECT HOLDER FROM refcounts").isEmpty());
	}

	@Test
	void forwardRulesPickTheObjectsAndNoStudyFails() throws Exception {
		// The rule object:CT limits the forward to that one object, so two codes come back and rx
		// holds only the CT file.
		assertEquals(List.of(0, 0), List.copyOf(TestEnv.taskd("cases.Forward", "-s", "1.2.3", "-H", "DEV1", "-r",
				"object:" + CT).values()));
		assertEquals(List.of(CT), List.of(dir.resolve("rx").toFile().list()));
		// Without -s there is no study, and Forward exits -1, a code that is not retried.
		assertEquals(List.of(-1), List.copyOf(TestEnv.taskd("cases.Forward", "-H", "DEV1").values()));
	}

	@Test
	void forwardThroughTheRouterJoinsForwardDevicesOnce() throws Exception {
		TestEnv.device("RT1", "D", "127.0.0.3", "RT1", 104, "R1");
		// Both runs reach RT1 through the router. The exact line ForwardDevices=RT1 followed by a
		// newline would not match if RT1 had been added twice.
		for (int i = 0; i < 2; i++) {
			assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.Forward", "-s", "1.2.3", "-H", "RT1", "-k")
					.values()));
		}
		assertEquals(2, stub.received("/router/forward").size());
		assertTrue(stub.received("/router/forward").get(0).body.contains("\"device\":\"RT1\""));
		assertTrue(Files.readString(TestEnv.dir("META_HOME").resolve("1.2.3/storestate.rec"))
				.contains("ForwardDevices=RT1\n"));
	}

	@Test
	void commitmentSenderCommitsATempCopyUnlessAnotherDeviceArchives() throws Exception {
		// The commitments file is deleted first, so its content afterwards comes from this task
		// alone. Each line holds the SOP class UID and the SOP instance UID.
		Path commitments = TestEnv.dir("VAR").resolve("commitments");
		Files.deleteIfExists(commitments);
		TestEnv.device("C1", "C", "10.0.0.1", "C1AE", 104, null);
		TestEnv.sql("INSERT INTO devservices (DEVID, SERVICE) VALUES ('C1', 'ComU')");
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.CommitmentSender", "-s", "1.2.3", "-o", CT, "-H",
				"C1").values()));
		assertEquals(DicomFiles.CT + " 1.2.3.1.1\n", Files.readString(commitments));
		// The temporary copy made for the commitment is gone from TMP once it has been sent.
		assertEquals(0, TestEnv.dir("TMP").toFile().list().length);
		assertEquals("COMMIT_CHILD", TestEnv.queued().get(0).getProperty("Name"));

		// archived here, or a parent next to archive: nothing is committed or queued
		Files.writeString(TestEnv.dir("ARCHIVE_VAR").resolve("archive.cfg"), "Archive=yes\n");
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.CommitmentSender", "-s", "1.2.4", "-o", "CT.1.2.4.1.1",
				"-H", "C1").values()));
		// With archive.cfg removed but parent device P1 present, the task again commits nothing.
		// The one line and one queued task left are from the first run.
		Files.delete(TestEnv.dir("ARCHIVE_VAR").resolve("archive.cfg"));
		TestEnv.device("P1", "P", "10.0.0.9", "P1AE", 104, null);
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.CommitmentSender", "-s", "1.2.4", "-o", "CT.1.2.4.1.1",
				"-H", "C1").values()));
		assertEquals(1, Files.readAllLines(commitments).size());
		assertEquals(1, TestEnv.queued().size());
	}
}
