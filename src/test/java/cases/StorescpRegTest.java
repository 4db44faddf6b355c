/*
 * Runs StorescpReg through TestEnv.taskd on one object of study S and checks what it leaves
 * behind. That covers queued tasks, lines in the storestate.rec metadata, refcounts holders, the
 * commitments file and copies under TestEnv directories. Before each test, devices DEV1 and C1 and
 * a web-service target WS1 with OBJREGISTER set are registered. TestEnv.reset inside a test clears
 * the tables, so the WS1 row is inserted again where a later step needs it. The last test calls
 * StorescpReg.compareObjs and DcmReader.compare directly on parsed files.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudStoreStub;

import imagemed.dicom.DicomCache;
import imagemed.dicom.DicomParser;
import imagemed.dicom.diff.DcmCompareResult.Code;
import imagemed.dicom.diff.DcmReader;
import imagemed.meta.Meta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.DicomFiles;
import testsupport.TestEnv;

/**
 * StorescpReg from the start, with the cloud stand-in holding study S, and the rules it rests on.
 */
class StorescpRegTest {
	private static final String STORE = System.getenv("CLOUD_DICOM_STORE_PATH");
	private static final String S = "1.2.3", CT = "1.2.3.1.1", PBR = "1.2.3.9.1", ORIGIN = "f215,1020";
	@TempDir
	Path dir;
	private CloudStoreStub stub;

	@BeforeEach
	void start() throws Exception {
		TestEnv.reset();
		stub = TestEnv.cloud(dir);
		TestEnv.device("DEV1", "D", "127.0.0.1", "DEV1", 11112, null);
		TestEnv.device("C1", "C", "10.0.0.5", "C1AE", 104, null);
		TestEnv.sql("INSERT INTO targets (ID, TYPE, URL, OBJREGISTER) VALUES ('WS1', 'W', 'http://127.0.0.1/ws', 'Y')");
	}

	@AfterEach
	void stop() {
		stub.stop();
	}

	/**
	 * reg names the file GCP. plus the SOP UID; regFile takes the file name as given, for cases
	 * where the prefix matters.
	 */
	private List<Integer> reg(String sop, String... opts) throws Exception {
		return regFile("GCP." + sop, opts);
	}

	private List<Integer> regFile(String file, String... opts) throws Exception {
		List<String> cmd = new java.util.ArrayList<String>(List.of("cases.StorescpReg", "-s", S, "-f", file));
		cmd.addAll(List.of(opts));
		return List.copyOf(TestEnv.taskd(cmd.toArray(new String[0])).values());
	}

	/**
	 * Returns one property of every queued task, in queue order.
	 */
	private List<String> queued(String what) throws Exception {
		return TestEnv.queued().stream().map(t -> t.getProperty(what)).collect(Collectors.toList());
	}

	private String state() {
		return Meta.getMetaDoc(S, "storestate.rec").getContent();
	}

	@Test
	void registersAReceivedObject() throws Exception {
		DicomFiles.write(dir.resolve(STORE).resolve("ct"), DicomFiles.CT, S, "1.2.3.1", CT, ORIGIN, "C1");
		TestEnv.sql("INSERT INTO devservices VALUES ('DEV1', 'ComU')");
		Files.deleteIfExists(TestEnv.dir("VAR").resolve("commitments"));
		// Holders left by reception: OBJECTFILE and STUDYDIR held by storescp_reg, and STORESCPREG
		// held by stored. After registration only OBJECTFILE autofwd and STUDYDIR file remain.
		TestEnv.sql("INSERT INTO refcounts VALUES ('OBJECTFILE', ?, 'storescp_reg', 1), ('STUDYDIR', ?, 'storescp_reg', 1),"
				+ " ('STORESCPREG', ?, 'stored', 1)", S + "/CT." + CT, S, S + "/CT." + CT);
		TestEnv.sql("INSERT INTO activestudies VALUES (?, 'STORESCPREG', 1)", S);

		assertEquals(List.of(0, 0), reg(CT, "-H", "DEV1", "-g", STORE)); // and COMMITMENT_SENDER
		// The order is checked: DCREG first, then DcAutoForward at index 1 with quoted -f, -s, -H
		// and -g, then the web-service notification to WS1 naming DEV1.
		assertEquals(List.of("DCREG", "AUTO_FORWARD", "SEND_WS_REGISTER_NOTIFICATION"), queued("Name"));
		assertEquals("cases.DcAutoForward -f \"CT." + CT + "\" -s \"" + S + "\" -H \"DEV1\" -g \"" + STORE + "\"",
				queued("Command").get(1));
		assertTrue(queued("Command").get(2).contains(" -H WS1 -d DEV1 "));
		assertTrue(state().contains("StudyOwner=yes")); // -H wins over the origin C1
		assertEquals(List.of("OBJECTFILE autofwd", "STUDYDIR file"),
				TestEnv.query("SELECT CONCAT(TYPE, ' ', HOLDER) FROM refcounts ORDER BY TYPE"));
		// The activestudies row for S is removed. Because DEV1 has the ComU service, the
		// commitments file gets the CT SOP class UID and instance UID.
		assertEquals(List.of(), TestEnv.query("SELECT STUDY FROM activestudies"));
		assertEquals("1.2.840.10008.5.1.4.1.1.2 " + CT + "\n", Files.readString(TestEnv.dir("VAR").resolve("commitments")));
	}

	@Test
	void aStudyMovingToAnotherHubGetsTheObjectAsALateObject() throws Exception {
		DicomFiles.write(dir.resolve(STORE).resolve("ct"), DicomFiles.CT, S, "1.2.3.1", CT);
		// A multihub info file with Target=HUB2 diverts the object: it is copied into lateobjects
		// beside info, and MH_NOTIFY_TARGET is the only task queued.
		Path info = TestEnv.dir("MULTIHUB_HOME").resolve(S).resolve("info");
		Files.createDirectories(info.getParent());
		Files.writeString(info, "Target=HUB2\n");
		assertEquals(List.of(0), reg(CT, "-g", STORE));
		assertTrue(Files.exists(info.resolveSibling("lateobjects").resolve("CT." + CT)));
		assertEquals(List.of("MH_NOTIFY_TARGET"), queued("Name"));
	}

	@Test
	void theSenderComesFromItsAddressAndAE() throws Exception {
		DicomFiles.write(dir.resolve(STORE).resolve("ct"), DicomFiles.CT, S, "1.2.3.1", CT, ORIGIN, "");
		// With ORIGIN empty, -i and -a match C1's address and AE. So OwnerDevice=C1, no StudyOwner
		// line is written, and STUDYDIR is also held by child_C1.
		assertEquals(0, reg(CT, "-i", "10.0.0.5", "-a", "C1AE").get(0)); // a child owns what it sends
		assertTrue(state().contains("OwnerDevice=C1"));
		assertFalse(state().contains("StudyOwner"));
		assertEquals(List.of("child_C1", "file"), TestEnv.query("SELECT HOLDER FROM refcounts WHERE TYPE = 'STUDYDIR'"));

		TestEnv.reset();
		// An address and AE that match no device make this server the owner, and the forward
		// target becomes host:AE.
		assertEquals(0, reg(CT, "-i", "10.9.9.9", "-a", "X").get(0)); // unknown: this server owns it
		assertTrue(state().contains("StudyOwner=yes"));
		assertTrue(queued("Command").get(1).contains(" -H \"10.9.9.9:X\""));
	}

	@Test
	void aValidMovetoHandsTheObjectToMoveLateObject() throws Exception {
		DicomFiles.write(dir.resolve(STORE).resolve("ct"), DicomFiles.CT, S, "1.2.3.1", CT, ORIGIN, "");
		DicomFiles.write(dir.resolve(STORE).resolve("t"), DicomFiles.CT, "2.5", "2.5.1", "2.5.1.1");
		Meta.putMetaDoc(S, "moveto", false, "NewStudyUID=2.5\n");
		Meta.putMetaDoc("2.5", "movehere_mod", false, "");
		// movehere_uids is missing, so the moveto is ignored and DCREG is queued as for a normal
		// registration.
		assertEquals(List.of(0), reg(CT)); // no movehere_uids: invalid, registered here
		assertEquals("DCREG", queued("Name").get(0));

		TestEnv.reset();
		Meta.putMetaDoc(S, "moveto", false, "NewStudyUID=2.5\n");
		Meta.putMetaDoc("2.5", "movehere_mod", false, "");
		Meta.putMetaDoc("2.5", "movehere_uids", false, S + "=2.5\n1.2.3.1=2.5.1\n");
		// With all three documents in place the object goes to MoveLateObject, which queues
		// UPLOAD_STUDY, deletes the store copy and leaves no refcounts.
		assertEquals(List.of(0, 0, 0), reg(CT)); // MoveLateObject, then its REMOVE_OBJECT
		assertEquals(List.of("UPLOAD_STUDY"), queued("Name"));
		assertFalse(Files.exists(dir.resolve(STORE).resolve("ct")));
		assertEquals(List.of(), TestEnv.query("SELECT HOLDER FROM refcounts"));
	}

	@Test
	void aPbrWithANegativeStatusMakesAnOrder() throws Exception {
		// The trailing pair sets a status tag; the value 1 creates no order document, while -1
		// does.
		DicomFiles.write(dir.resolve(STORE).resolve("p"), DicomFiles.PBR, S, "1.2.3.9", PBR, ORIGIN, "", "f215,1010", "1");
		reg(PBR);
		assertFalse(Meta.getMetaDoc(S, "order").getStatus().exists());
		DicomFiles.write(dir.resolve(STORE).resolve("p"), DicomFiles.PBR, S, "1.2.3.9", PBR, ORIGIN, "", "f215,1010", "-1");
		reg(PBR);
		assertTrue(Meta.getMetaDoc(S, "order").getStatus().exists());
	}

	@Test
	void theStudyDirCopyServesLaterRuns() throws Exception {
		// an SRt. object removes the SR. object that an earlier run kept
		String sr = "1.2.3.5.1";
		// The backup path is cleared first, so its presence afterwards proves that the SRt. run
		// made it.
		Path backup = TestEnv.dir("VAR").resolve("srbackup").resolve("SR." + sr);
		Files.deleteIfExists(backup);
		DicomFiles.write(dir.resolve(STORE).resolve("sr"), "1.2.840.10008.5.1.4.1.1.88.11", S, "1.2.3.5", sr);
		// The SR object is also copied into IMAGE_DATA, where the first registration finds it as
		// the kept copy.
		Files.copy(dir.resolve(STORE).resolve("sr"), TestEnv.dir("IMAGE_DATA").resolve("SR." + sr));
		assertEquals(List.of(0), regFile("SR." + sr));
		assertEquals(List.of(0), regFile("SRt." + sr));
		assertTrue(Files.exists(backup));

		// an object gone from the store is notified with the UIDs of its copy
		TestEnv.reset();
		TestEnv.sql("INSERT INTO targets (ID, TYPE, URL, OBJREGISTER) VALUES ('WS1', 'W', 'http://127.0.0.1/ws', 'Y')");
		// This object exists only in IMAGE_DATA and no -g is given, so the web-service
		// notification takes its series and instance UIDs from that file.
		DicomFiles.write(TestEnv.dir("IMAGE_DATA").resolve("CT.7.7.1.1"), DicomFiles.CT, "7.7", "7.7.1", "7.7.1.1");
		assertEquals(List.of(0), List.copyOf(TestEnv.taskd("cases.StorescpReg", "-s", "7.7", "-f", "CT.7.7.1.1").values()));
		assertEquals(List.of("SEND_WS_REGISTER_NOTIFICATION"), queued("Name"));
		assertTrue(queued("Command").get(0).contains(" -O 7.7.1.1 -S 7.7.1 "));
	}

	@Test
	void aPbrWithOtherEditItemsThanItsCopyIsForwardedAsEdited() throws Exception {
		// The IMAGE_DATA copy and the store object share edit date and time, but the store object
		// adds a sequence item, so registration forwards it with -E.
		DicomFiles.write(TestEnv.dir("IMAGE_DATA").resolve("PbR." + PBR), DicomFiles.PBR, S, "1.2.3.9", PBR, "f1f5,1015",
				"20240102", "f1f5,1016", "100000");
		DicomFiles.write(dir.resolve(STORE).resolve("p"), DicomFiles.PBR, S, "1.2.3.9", PBR, "f1f5,1015", "20240102",
				"f1f5,1016", "100000", "f1f5,1062:SQ", "0010,0010=A^B");
		assertEquals(List.of(0), regFile("PbR." + PBR, "-H", "DEV1"));
		assertTrue(queued("Command").stream().anyMatch(c -> c.startsWith("cases.DcAutoForward -E ")));
	}

	/**
	 * Writes a PbR of S with extra tag/value pairs to a file under dir and returns it parsed.
	 */
	private DicomParser obj(String name, String... extra) throws Exception {
		Path p = dir.resolve(name);
		DicomFiles.write(p, DicomFiles.PBR, S, "1.2.3.9", PBR, extra);
		return DicomCache.parseDicomObject(p.toString());
	}

	@Test
	void objectsCompareByEditDateTimeThenEditItems() throws Exception {
		DicomParser plain = obj("a", "f1f5,1015", "20240102", "f1f5,1016", "100000");
		DicomParser earlierTime = obj("b", "f1f5,1015", "20240102", "f1f5,1016", "090000");
		DicomParser edited = obj("c", "f1f5,1015", "20240102", "f1f5,1016", "100000", "f1f5,1062:SQ", "0010,0010=A^B");
		DicomParser editedOther = obj("d", "f1f5,1015", "20240102", "f1f5,1016", "100000", "f1f5,1062:SQ", "0010,0010=C^D");
		// Results for (first, second, flag): a first object with an earlier edit time is OLDER,
		// and one with a later time gives NOCHANGE. Differing edit items give EDITCHANGE only when
		// flag is true.
		assertEquals(StorescpReg.CompareResult.OLDER, StorescpReg.compareObjs(earlierTime, plain, true));
		assertEquals(StorescpReg.CompareResult.NOCHANGE, StorescpReg.compareObjs(plain, earlierTime, true));
		assertEquals(StorescpReg.CompareResult.EDITCHANGE, StorescpReg.compareObjs(plain, edited, true));
		assertEquals(StorescpReg.CompareResult.EDITCHANGE, StorescpReg.compareObjs(edited, editedOther, true));
		assertEquals(StorescpReg.CompareResult.NOCHANGE, StorescpReg.compareObjs(edited, editedOther, false));
		assertEquals(StorescpReg.CompareResult.NOCHANGE, StorescpReg.compareObjs(edited, edited, true));

		// Against a missing second file, DcmReader.compare reports the first as NEWER; identical
		// files give SAME.
		assertEquals(Code.NEWER, DcmReader.compare(dir.resolve("a"), dir.resolve("none")).getCode());
		assertEquals(Code.SAME, DcmReader.compare(dir.resolve("a"), dir.resolve("a")).getCode());
		assertEquals(Code.OLDER, DcmReader.compare(dir.resolve("b"), dir.resolve("a")).getCode());
		assertEquals(Code.NEWER, DcmReader.compare(dir.resolve("a"), dir.resolve("b")).getCode());
	}
}
