/*
 * Shared DicomTag constants: DicomParser uses several of them to give implicit VR elements a VR,
 * and DcmReader reads the edit date and time.
 */
package imagemed.dicom;

/**
 * The tags the program names. The private ones are in groups f1f5 and f215.
 */
public class DicomTags {
	/**
	 * DicomParser gives these six standard elements fixed VRs when reading implicit VR.
	 */
	public static final DicomTag SopClassUID = new DicomTag(0x0008, 0x0016);
	public static final DicomTag SopInstanceUID = new DicomTag(0x0008, 0x0018);
	public static final DicomTag Modality = new DicomTag(0x0008, 0x0060);
	public static final DicomTag PatientName = new DicomTag(0x0010, 0x0010);
	public static final DicomTag StudyInstanceUID = new DicomTag(0x0020, 0x000D);
	public static final DicomTag SeriesInstanceUID = new DicomTag(0x0020, 0x000E);
	/** Edit date, edit time and edit change items of an edited object. */
	public static final DicomTag EditDate = new DicomTag(0xf1f5, 0x1015);
	/**
	 * Paired with EditDate; DcmReader joins the two into one comparable date string.
	 */
	public static final DicomTag EditTime = new DicomTag(0xf1f5, 0x1016);
	/**
	 * Read as a sequence in implicit VR, because DicomParser maps it to SQ.
	 */
	public static final DicomTag EditItems = new DicomTag(0xf1f5, 0x1062);
	/** Status of a PbR; negative values make the study an order. */
	public static final DicomTag PBStatus = new DicomTag(0xf215, 0x1010);
	/** The device the object was received from. */
	public static final DicomTag DeviceOrigin = new DicomTag(0xf215, 0x1020);
	/** Set on objects that an on-prem router stored. */
	public static final DicomTag RouterUID = new DicomTag(0xf215, 0x1030);
	/** Priority of the study, e.g. HIGH. */
	public static final DicomTag Priority = new DicomTag(0xf215, 0x1040);
	/** Obsolescence info of a PbR: STUDY, or the series it invalidates. */
	public static final DicomTag PBObsolescenceInfo = new DicomTag(0xf215, 0x1045);
}
