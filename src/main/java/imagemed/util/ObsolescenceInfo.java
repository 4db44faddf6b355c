/*
 * Decides whether a study, or a single object of it, is obsolete from the study's obsolescence
 * meta record. Each check reads the record afresh through getObsInfoForStudy. A study marked
 * Study=yes needs nothing more, but series entries need the object itself, so isDicomFileObsolete
 * parses it only when some series entry exists. getInvalidateInfoFromSeries then compares the
 * object's date with the entry of its series.
 */
package imagemed.util;

import imagemed.dicom.DicomCache;
import imagemed.dicom.DicomFile;
import imagemed.dicom.DicomItem;
import imagemed.dicom.DicomParser;
import imagemed.dicom.DicomTags;
import imagemed.dicom.diff.DcmReader;
import imagemed.meta.Meta;

import java.io.File;
import java.io.IOException;

/**
 * What of a study is obsolete (nuked) or invalidated: the study's meta record "obsolescence"
 * (Key=Value). Study=yes: the study is obsolete, and every object of it. Series.&lt;Series Instance
 * UID&gt;=&lt;date&gt; &lt;time&gt; (e.g. "20240131 101500"): the series was invalidated then; an object of it
 * dated earlier (its edit date and time, else its instance creation date and time) is invalidated.
 */
public class ObsolescenceInfo {
	static final String RECORD = "obsolescence";

	/**
	 * Filled only by getObsInfoForStudy; an instance made any other way has no entries.
	 */
	private final IMProperties info = new IMProperties();

	/**
	 * Invalidation info of one series.
	 */
	public static class InvalidateInfo {
		private final boolean hasInfo;
		private final boolean invalidated;

		InvalidateInfo(boolean hasInfo, boolean invalidated) {
			this.hasInfo = hasInfo;
			this.invalidated = invalidated;
		}

		/**
		 * Whether the series of the object was invalidated.
		 */
		public boolean hasInfo() {
			return hasInfo;
		}

		/**
		 * Whether the object is older than the invalidation of its series.
		 */
		public boolean isInvalidated() {
			return invalidated;
		}
	}

	public static boolean isStudyObsolete(String study) {
		return "yes".equals(getObsInfoForStudy(study).info.getProperty("Study"));
	}

	/**
	 * Whether the object (a local file at that path, else an object of the study in the cloud
	 * store) is obsolete. It is read only when some series of the study was invalidated.
	 */
	public static boolean isDicomFileObsolete(String study, String file) throws IOException {
		ObsolescenceInfo obs = getObsInfoForStudy(study);
		if ("yes".equals(obs.info.getProperty("Study"))) {
			return true;
		}
		// Without any Series. key no object can be invalidated, so the object need not be parsed.
		if (obs.info.stringPropertyNames().stream().noneMatch(k -> k.startsWith("Series."))) {
			return false;
		}
		DicomParser parser;
		// A path to a local file is read through the cache; any other name is parsed as an object
		// of the study from the store.
		if (new File(file).isFile()) {
			parser = DicomCache.parseDicomObject(file);
		} else {
			parser = new DicomParser(study, file);
			// A failed parse becomes null, so both ways end in the same error below.
			parser = parser.parse(false, "") ? parser : null;
		}
		if (parser == null) {
			throw new IOException(study + "/" + file + " could not be read");
		}
		return obs.getInvalidateInfoFromSeries(DicomFile.createDicomFile(parser)).isInvalidated();
	}

	public static ObsolescenceInfo getObsInfoForStudy(String study) {
		ObsolescenceInfo obs = new ObsolescenceInfo();
		// If the meta content is null, recReadFromString leaves info empty and nothing of the
		// study counts as obsolete.
		obs.info.recReadFromString(Meta.getMetaDoc(study, RECORD).getContent());
		return obs;
	}

	public InvalidateInfo getInvalidateInfoFromSeries(DicomFile dicomFile) {
		DicomItem ds = dicomFile.getParser().getDataset();
		String invalidated = info.getProperty("Series." + ds.getElementValue(DicomTags.SeriesInstanceUID));
		if (invalidated == null) {
			return new InvalidateInfo(false, false);
		}
		// The dates are compared as text, which matches time order only while both have the same
		// fixed-width date and time layout; an object dated exactly at the entry is not
		// invalidated.
		return new InvalidateInfo(true, DcmReader.objectDate(ds).compareTo(invalidated) < 0);
	}
}
