package imagemed.util;

import imagemed.dicom.DicomFile;

import java.io.IOException;

/**
 * What of a study is obsolete (nuked) or invalidated.
 */
public class ObsolescenceInfo {

	/**
	 * Invalidation info of one series.
	 */
	public static class InvalidateInfo {
		public boolean hasInfo() {
			throw new UnsupportedOperationException("TODO");
		}

		public boolean isInvalidated() {
			throw new UnsupportedOperationException("TODO");
		}
	}

	public static boolean isStudyObsolete(String study) {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isDicomFileObsolete(String study, String file) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public static ObsolescenceInfo getObsInfoForStudy(String study) {
		throw new UnsupportedOperationException("TODO");
	}

	public InvalidateInfo getInvalidateInfoFromSeries(DicomFile dicomFile) {
		throw new UnsupportedOperationException("TODO");
	}
}
