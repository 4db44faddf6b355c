/*
 * Sets up study S1 as merged into S2. S1's moveto document names S2, S2's movehere_uids maps S1's
 * study and series UIDs to S2's, and movehere_mod holds Base64 text of tag edits to apply. The
 * cloud store holds one S2 instance, and refcounts rows held by move_late_object cover the late
 * object's registration. MoveLateObject, run through TestEnv.taskd, either moves the object or
 * leaves everything in place. A move makes an edited copy in TMP, queues its upload to S2 and then
 * removes the original from the store.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudstub.CloudStoreStub;

import com.erad.pacs.intracom.cmds.StartStorescpReg;

import imagemed.dicom.DicomCache;
import imagemed.dicom.DicomItem;
import imagemed.meta.Meta;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.DicomFiles;
import testsupport.TestEnv;

/**
 * A late object of study S1, merged into S2, moves into S2.
 */
class MoveLateObjectTest {
	private static final String S1 = "1.2.3", SERIES1 = "1.2.3.1", S2 = "2.5.6", SERIES2 = "2.5.6.1";
	private static final String LATE = "1.2.3.1.7";
	@TempDir
	Path data;
	private Path store;
	private CloudStoreStub stub;

	@BeforeEach
	void start() throws Exception {
		TestEnv.reset();
		stub = TestEnv.cloud(data);
		store = data.resolve(System.getenv("CLOUD_DICOM_STORE_PATH"));
		DicomFiles.write(store.resolve("s2.dcm"), DicomFiles.CT, S2, SERIES2, "2.5.6.1.1");
		Meta.putMetaDoc(S1, "moveto", false, "NewStudyUID=" + S2 + "\n");
		Meta.putMetaDoc(S2, "movehere_uids", false, S1 + "=" + S2 + "\n" + SERIES1 + "=" + SERIES2 + "\n");
		Meta.putMetaDoc(S2, "movehere_mod", false,
				Base64.getEncoder().encodeToString("(0010,0010)=NEW^NAME\n".getBytes(StandardCharsets.UTF_8)));
		// The STORESCPREG id is built from m1, h1, S1 and the file name, the same values that move
		// passes with -m, -h, -s and -f. This lets the task find and release the row.
		TestEnv.sql("INSERT INTO refcounts (TYPE, ID, HOLDER, CNT) VALUES ('STORESCPREG', ?, 'move_late_object', 1), "
				+ "('STUDYDIR', ?, 'move_late_object', 1)", StartStorescpReg.calcStoreRefcountId("m1", "h1", S1, "CT." + LATE), S1);
	}

	@AfterEach
	void stop() {
		stub.stop();
	}

	/**
	 * Any extra options are appended after the fixed arguments.
	 */
	private List<Integer> move(String file, String... more) throws Exception {
		String[] command = Stream.concat(Stream.of("cases.MoveLateObject", "-s", S1, "-f", file, "-m", "m1", "-h", "h1"),
				Stream.of(more)).toArray(String[]::new);
		return List.copyOf(TestEnv.taskd(command).values());
	}

	private List<String> holders() throws Exception {
		return TestEnv.query("SELECT TYPE FROM refcounts ORDER BY TYPE");
	}

	@Test
	void movesTheLateObjectIntoTheResultStudy() throws Exception {
		DicomFiles.write(store.resolve("late.dcm"), DicomFiles.CT, S1, SERIES1, LATE);
		assertEquals(List.of(0, 0), move("CT." + LATE)); // the move, then REMOVE_OBJECT

		assertEquals(1, TestEnv.queued().size());
		String upload = TestEnv.queued().get(0).getProperty("Command");
		// The queued upload names the copy by a quoted path and the target study S2; group 1
		// captures the path.
		Matcher m = Pattern.compile("^cases\\.UploadInstanceToCloud -f \"([^\"]+)\" -s \"" + S2 + "\"$").matcher(upload);
		assertTrue(m.matches(), upload);
		DicomItem copy = DicomCache.parseDicomObject(m.group(1)).getDataset();
		// The copy carries S2's study and series UIDs, a fresh SOP instance UID and the patient
		// name from movehere_mod. Its file name is CT. followed by the new SOP UID.
		assertEquals(S2, copy.getElementValue(0x0020, 0x000d));
		assertEquals(SERIES2, copy.getElementValue(0x0020, 0x000e));
		String sop = copy.getElementValue(0x0008, 0x0018);
		assertNotEquals(LATE, sop);
		assertEquals("NEW^NAME", copy.getElementValue(0x0010, 0x0010));
		assertEquals("CT." + sop, Path.of(m.group(1)).getFileName().toString());
		try (Stream<Path> tmp = Files.walk(TestEnv.dir("TMP"))) { // the copy is the only file left
			assertEquals(List.of(Path.of(m.group(1))), tmp.filter(Files::isRegularFile).collect(Collectors.toList()));
		}
		// S2's state record maps the old SOP UID to the new one, as old=new.
		assertTrue(Meta.getMetaDoc(S2, "storestate_rec").getContent().contains(LATE + "=" + sop));

		// Afterwards the original is gone from the store, the S2 instance is kept, one delete
		// notification was sent and both refcount holders were released.
		assertFalse(Files.exists(store.resolve("late.dcm")));
		assertTrue(Files.exists(store.resolve("s2.dcm")));
		assertEquals(1, stub.received("/dhos/publish/object_delete").size());
		assertEquals(List.of(), holders());
	}

	@Test
	void withoutAUsableMovetoNothingMoves() throws Exception {
		DicomFiles.write(store.resolve("late.dcm"), DicomFiles.CT, S1, SERIES1, LATE);
		Files.delete(TestEnv.dir("META_HOME").resolve(S1).resolve("moveto"));
		assertEquals(List.of(0), move("CT." + LATE, "-L")); // no moveto: done; legacy keeps the holders
		assertEquals(List.of(), TestEnv.queued());
		assertEquals(List.of("STORESCPREG", "STUDYDIR"), holders());

		// A moveto without NewStudyUID is treated as something to retry: exit 1 with Retry 1, and
		// the holders and the store file stay.
		Meta.putMetaDoc(S1, "moveto", false, "Reason=merge\n");
		assertEquals(List.of(1), move("CT." + LATE)); // no NewStudyUID: retried later
		assertEquals("1", TestEnv.queued().get(0).getProperty("Retry"));
		assertEquals(List.of("STORESCPREG", "STUDYDIR"), holders());
		assertTrue(Files.exists(store.resolve("late.dcm")));
	}

	@Test
	void aGoneTargetOrAStudyWidePbrIsNotMoved() throws Exception {
		String pbr = "1.2.3.1.8";
		// The trailing pair adds a tag set to STUDY, which makes this PbR study-wide.
		DicomFiles.write(store.resolve("pbr.dcm"), DicomFiles.PBR, S1, SERIES1, pbr, "f215,1045", "STUDY");
		Files.delete(store.resolve("s2.dcm"));
		assertEquals(List.of(0), move("PbR." + pbr)); // S2 is in no store and has no moveto or resend
		assertEquals(List.of(), TestEnv.queued());

		// Even with S2 back in the store, the study-wide PbR is not moved: it stays, nothing is
		// queued and no delete is notified.
		DicomFiles.write(store.resolve("s2.dcm"), DicomFiles.CT, S2, SERIES2, "2.5.6.1.1");
		assertEquals(List.of(0), move("PbR." + pbr));
		assertEquals(List.of(), TestEnv.queued());
		assertTrue(Files.exists(store.resolve("pbr.dcm")));
		assertTrue(stub.received("/dhos/publish/object_delete").isEmpty());
	}
}
