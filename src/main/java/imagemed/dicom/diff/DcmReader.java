/*
 * Decides whether an incoming object replaces the stored one. A missing stored file or identical
 * bytes settle it at once; otherwise both files are parsed and their date strings compared.
 */
package imagemed.dicom.diff;

import imagemed.dicom.DicomCache;
import imagemed.dicom.DicomItem;
import imagemed.dicom.DicomParser;
import imagemed.dicom.DicomTags;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Compares an incoming DICOM object with the stored copy.
 */
public class DcmReader {

	/**
	 * NEWER when there is no stored copy, SAME when both are identical, otherwise their dates decide:
	 * the edit date and time, else the instance creation date and time.
	 */
	public static DcmCompareResult compare(Path incoming, Path stored) throws IOException {
		if (!Files.isRegularFile(stored)) {
			return new DcmCompareResult(DcmCompareResult.Code.NEWER);
		}
		// Both files are read whole for the byte comparison before anything is parsed.
		if (Arrays.equals(Files.readAllBytes(incoming), Files.readAllBytes(stored))) {
			return new DcmCompareResult(DcmCompareResult.Code.SAME);
		}
		String incomingDate = date(incoming);
		String storedDate = date(stored);
		// Plain string order works because both strings are YYYYMMDD HHMMSS; only a strictly
		// earlier incoming date gives OLDER, so a tie is NEWER.
		DcmCompareResult.Code code = incomingDate.compareTo(storedDate) < 0 ? DcmCompareResult.Code.OLDER
				: DcmCompareResult.Code.NEWER;
		return new DcmCompareResult(code, incomingDate, storedDate);
	}

	private static String date(Path file) throws IOException {
		DicomParser parser = DicomCache.parseDicomObject(file.toString());
		if (parser == null) {
			throw new IOException(file + " could not be parsed");
		}
		// A file that cannot be parsed raises IOException instead of comparing as empty.
		return objectDate(parser.getDataset());
	}

	/**
	 * The date and time of an object, "YYYYMMDD HHMMSS": its edit date and time, else its instance
	 * creation date and time.
	 */
	public static String objectDate(DicomItem ds) {
		String date = ds.getElementValue(DicomTags.EditDate);
		if (date != null) {
			return date + " " + value(ds.getElementValue(DicomTags.EditTime));
		}
		// Missing parts become empty strings, so a date without a time ends in a lone space and
		// sorts before the same date with a time.
		return value(ds.getElementValue(0x0008, 0x0012)) + " " + value(ds.getElementValue(0x0008, 0x0013));
	}

	private static String value(String value) {
		return value == null ? "" : value;
	}
}
