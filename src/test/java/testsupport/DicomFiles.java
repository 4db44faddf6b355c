/*
 * Builds DICOM Part 10 bytes by hand: a 128-byte zero preamble, "DICM", the group 0002 meta
 * elements, then the dataset in tag order. Pairs are first collected by elements into a tag-sorted
 * map, and dataset walks it, recursing for sequence items. Every element goes through element for
 * its header and bytes for its value.
 */
package testsupport;

import imagemed.dicom.DicomConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes small DICOM Part 10 test objects (little endian).
 * <p>
 * {@code write(file, sopClass, study, series, sop, extra...)} writes an explicit VR object with those
 * UIDs, Patient Name TEST^PATIENT and a Modality that fits the SOP class, plus the extra elements.
 * {@code encode(implicitVR, undefinedLengths, pairs...)} gives the bytes of an object made of the
 * pairs only. Pairs are a tag and a value: the tag as "gggg,eeee" with an optional ":VR" (default
 * LO), e.g. "f215,1045", "STUDY" or "0028,0010:US", "512". US, SS, UL, SL, FL and FD values are
 * written as binary numbers. A sequence ("f1f5,1062:SQ") gets one item, its value giving the
 * item's pairs as "tag=value" joined by '|', e.g. "0010,0010=DOE^J|0008,0060:CS=CT"; "" gives an
 * empty item. Elements are written in tag order; with undefinedLengths the sequences and items
 * have undefined lengths and delimitations.
 */
public final class DicomFiles {
	public static final String CT = "1.2.840.10008.5.1.4.1.1.2";
	public static final String MR = "1.2.840.10008.5.1.4.1.1.4";
	/** Grayscale Softcopy Presentation State: the objects named "PbR.". */
	public static final String PBR = "1.2.840.10008.5.1.4.1.1.11.1";
	/**
	 * In explicit VR these VRs get two reserved zero bytes and a 4-byte length; every other VR
	 * gets a 2-byte length.
	 */
	private static final Set<String> LONG_VRS = Set.of("OB", "OW", "SQ", "UN", "UT");
	/**
	 * The prefix DicomConstants gives becomes the modality unless mapped here, e.g. "PbR" gives
	 * "PR".
	 */
	private static final Map<String, String> MODALITIES = Map.of("PbR", "PR", "SRt", "SR");

	private DicomFiles() {
	}

	public static void write(Path file, String sopClass, String study, String series, String sop, String... extra)
			throws IOException {
		String prefix = DicomConstants.getFilePrefix(sopClass);
		List<String> pairs = new ArrayList<String>(List.of("0008,0016:UI", sopClass, "0008,0018:UI", sop,
				"0008,0060:CS", MODALITIES.getOrDefault(prefix, prefix), "0010,0010:PN", "TEST^PATIENT",
				"0020,000D:UI", study, "0020,000E:UI", series));
		pairs.addAll(Arrays.asList(extra));
		// Parent folders are created first so a nested test path can be written in one call.
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.write(file, encode(false, false, pairs.toArray(new String[0])));
	}

	public static byte[] encode(boolean implicitVR, boolean undefinedLengths, String... pairs) {
		Map<Long, String[]> elements = elements(Arrays.asList(pairs));
		// The meta copies the dataset's SOP class and instance UIDs, or an empty UI value when the
		// pairs lack them.
		String[] sopClass = elements.getOrDefault(0x00080016L, new String[] {"UI", ""});
		String[] sop = elements.getOrDefault(0x00080018L, new String[] {"UI", ""});
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		// Meta elements are always explicit VR (implicitVR false), since Part 10 requires explicit
		// VR little endian for group 0002 whatever the dataset uses.
		element(meta, 0x00020001L, "OB", new byte[] {0, 1}, false);
		element(meta, 0x00020002L, "UI", bytes("UI", sopClass[1]), false);
		element(meta, 0x00020003L, "UI", bytes("UI", sop[1]), false);
		// The transfer syntax UID is chosen by implicitVR, so the parser knows which encoding
		// follows the meta.
		element(meta, 0x00020010L, "UI", bytes("UI", implicitVR ? "1.2.840.10008.1.2" : "1.2.840.10008.1.2.1"), false);
		element(meta, 0x00020012L, "UI", bytes("UI", "2.25.1"), false);
		// The meta is buffered apart so its size is known for the group length element, which has
		// to come before it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[128]);
		out.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
		element(out, 0x00020000L, "UL", bytes("UL", String.valueOf(meta.size())), false);
		out.writeBytes(meta.toByteArray());
		out.writeBytes(dataset(elements, implicitVR, undefinedLengths));
		return out.toByteArray();
	}

	/**
	 * The pairs by tag, in tag order: {VR, value}.
	 */
	private static Map<Long, String[]> elements(List<String> pairs) {
		Map<Long, String[]> elements = new TreeMap<Long, String[]>();
		// A trailing tag without a value is skipped, and a repeated tag keeps the later value.
		// "0028,0010" becomes hex 00280010, so sorting the longs orders by group, then element.
		for (int i = 0; i + 1 < pairs.size(); i += 2) {
			String[] tagVR = pairs.get(i).split(":");
			elements.put(Long.parseLong(tagVR[0].replace(",", ""), 16),
					new String[] {tagVR.length > 1 ? tagVR[1] : "LO", pairs.get(i + 1)});
		}
		return elements;
	}

	private static byte[] dataset(Map<Long, String[]> elements, boolean implicitVR, boolean undefinedLengths) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Long, String[]> e : elements.entrySet()) {
			String vr = e.getValue()[0];
			if (!"SQ".equals(vr)) {
				element(out, e.getKey(), vr, bytes(vr, e.getValue()[1]), implicitVR);
				continue;
			}
			List<String> itemPairs = new ArrayList<String>();
			// "0010,0010:PN=A^B|f1f5,1015=20240101" splits on '|', then on the first '=' only,
			// giving the item's tag and value pairs.
			for (String pair : e.getValue()[1].isEmpty() ? new String[0] : e.getValue()[1].split("\\|")) {
				itemPairs.addAll(Arrays.asList(pair.split("=", 2)));
			}
			// An item is encoded as a dataset of its own with the same settings, so sequences can
			// nest.
			byte[] item = dataset(elements(itemPairs), implicitVR, undefinedLengths);
			ByteArrayOutputStream sq = new ByteArrayOutputStream();
			// Written little endian, 0xe000fffe gives FE FF 00 E0, the item tag FFFE,E000. Its
			// length is -1 (FFFFFFFF, undefined) or the item's byte count.
			sq.writeBytes(le(0xe000fffe, undefinedLengths ? -1 : item.length));
			sq.writeBytes(item);
			if (undefinedLengths) {
				// The item and sequence delimitation tags FFFE,E00D and FFFE,E0DD end each with a
				// zero length.
				sq.writeBytes(le(0xe00dfffe, 0));
				sq.writeBytes(le(0xe0ddfffe, 0));
			}
			// The SQ element's length is undefined, or the total of its item bytes.
			element(out, e.getKey(), vr, sq.toByteArray(), implicitVR, undefinedLengths);
		}
		return out.toByteArray();
	}

	private static void element(ByteArrayOutputStream out, long tag, String vr, byte[] value, boolean implicitVR) {
		element(out, tag, vr, value, implicitVR, false);
	}

	private static void element(ByteArrayOutputStream out, long tag, String vr, byte[] value, boolean implicitVR,
			boolean undefinedLength) {
		// -1 written as an int gives FFFFFFFF. Only SQ gets it, and SQ is a long VR, so the 2-byte
		// length branch never truncates it.
		int length = undefinedLength ? -1 : value.length;
		ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		// The group is written from the high 16 bits and the element from the low, each little
		// endian: 0x00280010 gives 28 00 10 00.
		b.putShort((short) (tag >> 16)).putShort((short) tag);
		if (implicitVR) {
			b.putInt(length);
		} else if (LONG_VRS.contains(vr)) {
			b.put(vr.getBytes(StandardCharsets.US_ASCII)).putShort((short) 0).putInt(length);
		} else {
			b.put(vr.getBytes(StandardCharsets.US_ASCII)).putShort((short) length);
		}
		// Only the bytes put are written: 8 for implicit VR or a short explicit header, 12 for a
		// long one.
		out.write(b.array(), 0, b.position());
		out.writeBytes(value);
	}

	private static byte[] bytes(String vr, String value) {
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		switch (vr) {
			// "-2" as SS gives FE FF. A UL of "4000000000" is cast to int, which keeps its low 32
			// bits, the same bytes as the unsigned value.
			case "US": case "SS": b.putShort((short) Integer.parseInt(value)); break;
			case "UL": case "SL": b.putInt((int) Long.parseLong(value)); break;
			case "FL": b.putFloat(Float.parseFloat(value)); break;
			case "FD": b.putDouble(Double.parseDouble(value)); break;
			default:
				byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
				// Text is padded to an even length: copyOf fills with a zero byte, kept for UI and
				// turned into a space otherwise, e.g. "1.2.3" becomes six bytes ending in 0.
				byte[] padded = Arrays.copyOf(text, text.length + text.length % 2);
				if (text.length % 2 == 1 && !"UI".equals(vr)) {
					padded[text.length] = ' ';
				}
				return padded;
		}
		// Only the bytes put are returned, e.g. 2 for US and 8 for FD.
		return Arrays.copyOf(b.array(), b.position());
	}

	/**
	 * An 8-byte item or delimiter header: the tag as one little-endian int, then the length.
	 */
	private static byte[] le(int tag, int length) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(tag).putInt(length).array();
	}
}
