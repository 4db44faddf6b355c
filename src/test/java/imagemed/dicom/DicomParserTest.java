/*
 * Checks DicomCache.parseDicomObject on objects that DicomFiles.encode builds and that are written
 * into the JUnit temporary folder. Values of string and binary VRs come back as text, and
 * sequences and private tags parse under all four mixes of implicit or explicit VR and defined or
 * undefined lengths. A file that is not DICOM, or is not there, gives null.
 */
package imagemed.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import testsupport.DicomFiles;

class DicomParserTest {
	@TempDir
	Path dir;

	/**
	 * Every call writes to the same file name in the per-test folder, so each parse overwrites the
	 * bytes of the one before.
	 */
	private DicomItem parse(byte[] bytes) throws Exception {
		Path file = dir.resolve("obj.dcm");
		Files.write(file, bytes);
		return DicomCache.parseDicomObject(file.toString()).getDataset();
	}

	@Test
	void explicitVRValuesAsText() throws Exception {
		DicomItem ds = parse(DicomFiles.encode(false, false, "0008,0016:UI", DicomFiles.PBR, "0010,0010:PN",
				"DOE^JANE", "0028,0010:US", "512", "0028,0011:UL", "4000000000", "f215,1010:SS", "-2",
				"0018,1060:FD", "1.5", "0008,1030", " padded ", "7fe0,0010:OW", "ab"));
		assertEquals(DicomFiles.PBR, ds.getElementValue(DicomTags.SopClassUID));
		assertEquals("DOE^JANE", ds.getElementValue(DicomTags.PatientName));
		assertEquals("PN", ds.getElement(DicomTags.PatientName).getVR());
		assertEquals("512", ds.getElementValue(0x0028, 0x0010));
		// 4000000000 is above the int range: DicomFiles writes its low 32 bits, and the parser
		// must read UL as unsigned to give this text back.
		assertEquals("4000000000", ds.getElementValue(0x0028, 0x0011));
		assertEquals("-2", ds.getElementValue(DicomTags.PBStatus));
		assertEquals("1.5", ds.getElementValue(0x0018, 0x1060));
		// The eight bytes " padded " are already of even length, so no pad is added; the parser
		// trims the leading and trailing spaces.
		assertEquals("padded", ds.getElementValue(0x0008, 0x1030));
		// Binary OW data has no text value, so the parser gives null rather than text.
		assertNull(ds.getElementValue(0x7fe0, 0x0010));
	}

	@ParameterizedTest
	@CsvSource({"false,false", "false,true", "true,false", "true,true"})
	void sequencesAndPrivateTags(boolean implicitVR, boolean undefinedLengths) throws Exception {
		DicomItem ds = parse(DicomFiles.encode(implicitVR, undefinedLengths, "0010,0010:PN", "DOE^JANE",
				"f1f5,1062:SQ", "0010,0010:PN=A^B|f1f5,1015=20240101", "f215,1045", "STUDY", "f215,1050:SQ", "",
				"0020,000D:UI", "1.2.3"));
		assertEquals("DOE^JANE", ds.getElementValue(DicomTags.PatientName));
		assertEquals("STUDY", ds.getElementValue(DicomTags.PBObsolescenceInfo));
		// Implicit VR bytes carry no VR, and the parser reports this private tag as UN; explicit
		// VR bytes carry the LO written by default.
		assertEquals(implicitVR ? "UN" : "LO", ds.getElement(DicomTags.PBObsolescenceInfo).getVR());
		DicomItem edit = ((DicomSequence) ds.getElement(DicomTags.EditItems)).getItems().firstElement();
		assertEquals("A^B", edit.getElementValue(DicomTags.PatientName));
		assertEquals("20240101", edit.getElementValue(DicomTags.EditDate));
		// An empty item value in DicomFiles still writes one item, which parses as an item with no
		// elements.
		assertTrue(((DicomSequence) ds.getElement(0xf215, 0x1050)).getItems().firstElement().isEmpty());
		assertEquals("1.2.3", ds.getElementValue(DicomTags.StudyInstanceUID));
	}

	@Test
	void notDicom() throws Exception {
		Path file = dir.resolve("text.dcm");
		Files.writeString(file, "not a DICOM object");
		assertNull(DicomCache.parseDicomObject(file.toString()));
		assertNull(DicomCache.parseDicomObject(dir.resolve("missing.dcm").toString()));
	}
}
