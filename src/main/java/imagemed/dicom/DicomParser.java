/*
 * Parses the whole object from a byte array into a tree of DicomItem and DicomSequence. read
 * checks the preamble, reads the group 0002 meta header in explicit VR, then takes explicit or
 * implicit VR from the transfer syntax and reads the data set. readItem, sequence, skipFragments
 * and value all advance one shared ByteBuffer, so they run strictly in stream order, and the
 * explicit flag set by read governs every later element. The cloud source reads dicomStorePath,
 * which setdicomStorePath must set before parse.
 */
package imagemed.dicom;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;
import com.erad.cloud.pacs.CloudDicomStore;

import imagemed.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/**
 * Reads a DICOM Part 10 object: from the cloud store (study and object name) or from a local file.
 * Explicit and implicit VR little endian, sequences and items of defined and undefined length.
 * Values are kept as trimmed text, those of binary number VRs as decimal text joined by '\'; bulk
 * binary values (OB, OW, ..., pixel data) are skipped and have no value.
 */
public class DicomParser {
	private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	private static final Set<String> UNSUPPORTED = Set.of("1.2.840.10008.1.2.2", "1.2.840.10008.1.2.1.99");
	private static final int UNDEFINED = -1;
	/**
	 * The item and delimitation tags read as one little-endian int: the group comes first in the
	 * stream, so (FFFE,E000) reads as 0xe000fffe.
	 */
	private static final int ITEM = 0xe000fffe;
	private static final int SEQUENCE_END = 0xe0ddfffe;
	/** The VRs with a 4-byte length in explicit VR. */
	private static final Set<String> LONG_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN",
			"UR", "UT", "UV");
	/**
	 * Values of these VRs are skipped rather than decoded; AT is among them, so elements holding
	 * tags have no value.
	 */
	private static final Set<String> BULK_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "AT", "SV", "UV");
	private static final Map<String, Integer> NUMBER_VRS = Map.of("US", 2, "SS", 2, "UL", 4, "SL", 4, "FL", 4, "FD", 8);
	/**
	 * The VRs of implicit VR elements: the tags DicomTags names (those of the private ones that are
	 * not text). Other tags are read as UN text, private creators as LO.
	 */
	private static final Map<DicomTag, String> IMPLICIT_VRS = Map.of(DicomTags.SopClassUID, "UI",
			DicomTags.SopInstanceUID, "UI", DicomTags.Modality, "CS", DicomTags.PatientName, "PN",
			DicomTags.StudyInstanceUID, "UI", DicomTags.SeriesInstanceUID, "UI", DicomTags.EditItems, "SQ",
			new DicomTag(0x7fe0, 0x0010), "OW");

	private final String study;
	private final String fileName;
	private final Path file;
	private String dicomStorePath;
	private DicomItem dataset;
	private ByteBuffer buf;
	private boolean explicit;

	public DicomParser(String study, String fileName) {
		this.study = study;
		this.fileName = fileName;
		this.file = null;
	}

	/**
	 * A parser of a local Part 10 file.
	 */
	DicomParser(Path file) {
		this.study = null;
		this.fileName = file.toString();
		this.file = file;
	}

	public void setdicomStorePath(String dicomStorePath) {
		this.dicomStorePath = dicomStorePath;
	}

	/**
	 * Reads and parses the object; the whole data set is read whatever full and options say.
	 *
	 * @return false when the object can't be read or parsed
	 */
	public boolean parse(boolean full, String options) {
		try {
			dataset = read(file != null ? Files.readAllBytes(file) : retrieve());
			return true;
		} catch (IOException | RuntimeException e) {
			Helper.ERRORLOG("DicomParser", "Can't parse " + fileName + (study == null ? "" : " of study " + study)
					+ ": " + e);
			return false;
		} finally {
			buf = null;
		}
	}

	public DicomItem getDataset() {
		return dataset;
	}

	/**
	 * The Part 10 bytes of the object from the cloud store; the SOP Instance UID is the name after
	 * its first dot.
	 */
	private byte[] retrieve() throws IOException {
		CloudDicomStore store = new CloudAccess().getDicomStoreForStudy(study, dicomStorePath);
		// For example, "CT.1.2.3" gives instance 1.2.3; a name without a dot is used whole,
		// because indexOf returns -1.
		String instance = fileName.substring(fileName.indexOf('.') + 1);
		String series = CloudDicomHelper.getObjectSeriesUID(store, study, instance);
		if (series == null) {
			throw new IOException("The store has no such object");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.retrieveInstance(study, series, instance, out);
		return out.toByteArray();
	}

	private DicomItem read(byte[] bytes) throws IOException {
		// A Part 10 file has a 128-byte preamble followed by "DICM", so reading starts at byte
		// 132.
		if (bytes.length < 132 || !"DICM".equals(new String(bytes, 128, 4, StandardCharsets.ISO_8859_1))) {
			throw new IOException("Not a DICOM Part 10 file");
		}
		buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		buf.position(132);
		DicomItem meta = new DicomItem();
		explicit = true;
		// group 0002, always explicit VR little endian
		readItem(meta, bytes.length, 0x0002);
		String transferSyntax = meta.getElementValue(0x0002, 0x0010);
		if (transferSyntax == null || UNSUPPORTED.contains(transferSyntax)) {
			throw new IOException("Unsupported transfer syntax " + transferSyntax);
		}
		// Every syntax other than implicit VR little endian and the two rejected ones is read as
		// explicit VR little endian.
		explicit = !IMPLICIT_LE.equals(transferSyntax);
		DicomItem data = new DicomItem();
		readItem(data, bytes.length, -1);
		return data;
	}

	/**
	 * Reads elements into the item up to end, to an item delimitation, or (when onlyGroup is not -1)
	 * to the first element of another group.
	 */
	private void readItem(DicomItem item, int end, int onlyGroup) throws IOException {
		while (buf.position() < end) {
			// The group is read without moving the position, so an element of another group stays
			// unread for the next caller.
			int group = buf.getShort(buf.position()) & 0xffff;
			if (onlyGroup != -1 && group != onlyGroup) {
				return;
			}
			buf.getShort();
			DicomTag tag = new DicomTag(group, buf.getShort() & 0xffff);
			// Group fffe at this point is an item delimitation: its 4-byte length is consumed and
			// the item ends.
			if (group == 0xfffe) {
				buf.getInt();
				return;
			}
			String vr;
			int length;
			if (explicit) {
				vr = new String(new byte[] {buf.get(), buf.get()}, StandardCharsets.ISO_8859_1);
				if (LONG_VRS.contains(vr)) {
					// Long VRs have two reserved bytes and a 4-byte length, 12 header bytes in
					// all; the others have a 2-byte length, so PN takes 8.
					buf.getShort();
					length = buf.getInt();
				} else {
					length = buf.getShort() & 0xffff;
				}
			} else {
				length = buf.getInt();
				vr = implicitVR(tag, length);
			}
			if ("SQ".equals(vr)) {
				item.add(sequence(tag, length));
			} else if (length == UNDEFINED) {
				skipFragments();
				item.add(new DicomElement(tag, vr, null));
			} else {
				item.add(new DicomElement(tag, vr, value(tag, vr, length)));
			}
		}
	}

	/**
	 * The VR of an implicit VR element: from IMPLICIT_VRS, else SQ when the value is made of items.
	 */
	private String implicitVR(DicomTag tag, int length) {
		String vr = IMPLICIT_VRS.get(tag);
		if (vr != null) {
			return vr;
		} else if (length == UNDEFINED || (length >= 8 && buf.getInt(buf.position()) == ITEM)) {
			return "SQ";
		} else if (tag.getElement() == 0) {
			return "UL";
		}
		// For example, (0009,0010) is a private creator and reads as LO, while (0009,1001) reads
		// as UN.
		boolean privateCreator = tag.getGroup() % 2 == 1 && tag.getElement() >= 0x10 && tag.getElement() <= 0xff;
		return privateCreator ? "LO" : "UN";
	}

	private DicomSequence sequence(DicomTag tag, int length) throws IOException {
		DicomSequence sequence = new DicomSequence(tag);
		// A sequence of undefined length may run to the buffer's end and stops at its delimitation
		// instead.
		int end = length == UNDEFINED ? buf.limit() : buf.position() + length;
		while (buf.position() < end) {
			int itemTag = buf.getInt();
			int itemLength = buf.getInt();
			if (itemTag == SEQUENCE_END) {
				break;
			} else if (itemTag != ITEM) {
				throw new IOException("No item in the sequence " + tag + " at " + (buf.position() - 8));
			}
			DicomItem item = new DicomItem();
			// An item of undefined length ends at its item delimitation, which readItem consumes.
			readItem(item, itemLength == UNDEFINED ? buf.limit() : buf.position() + itemLength, -1);
			sequence.getItems().add(item);
		}
		return sequence;
	}

	/**
	 * Skips the items of an encapsulated value, up to its sequence delimitation.
	 */
	private void skipFragments() {
		int itemTag;
		do {
			itemTag = buf.getInt();
			int length = buf.getInt();
			// The first item, the offset table, is skipped like the fragments; the sequence
			// delimitation has length 0, so the loop ends right after it.
			buf.position(buf.position() + length);
		} while (itemTag != SEQUENCE_END);
	}

	private String value(DicomTag tag, String vr, int length) {
		int start = buf.position();
		// The position moves past the value first, so every branch below leaves the buffer at the
		// next element.
		buf.position(start + length);
		Integer size = NUMBER_VRS.get(vr);
		// Pixel data in group 7fe0 is never decoded, whatever its VR.
		if (tag.getGroup() == 0x7fe0 || BULK_VRS.contains(vr)) {
			return null;
		} else if (size == null) {
			return new String(buf.array(), start, length, StandardCharsets.ISO_8859_1).trim();
		}
		StringBuilder sb = new StringBuilder();
		// For example, US of length 4 holding 512 and 768 gives 512\768; trailing bytes too few
		// for a whole value are ignored.
		for (int i = start; i + size <= start + length; i += size) {
			sb.append(sb.length() > 0 ? "\\" : "");
			switch (vr) {
				case "US": sb.append(buf.getShort(i) & 0xffff); break;
				case "SS": sb.append(buf.getShort(i)); break;
				case "UL": sb.append(buf.getInt(i) & 0xffffffffL); break;
				case "SL": sb.append(buf.getInt(i)); break;
				case "FL": sb.append(buf.getFloat(i)); break;
				default: sb.append(buf.getDouble(i)); break;
			}
		}
		return sb.toString();
	}
}
