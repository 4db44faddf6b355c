/*
 * An immutable element whose identity is its tag alone, so two elements with the same tag but
 * different values are equal and hash alike.
 */
package imagemed.dicom;

/**
 * One element of a data set: its tag, value representation and value as text.
 */
public class DicomElement {
	private final DicomTag tag;
	private final String vr;
	private final String value;

	public DicomElement(DicomTag tag, String vr, String value) {
		this.tag = tag;
		this.vr = vr;
		this.value = value;
	}

	public DicomTag getTag() {
		return tag;
	}

	public String getVR() {
		return vr;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Elements are equal when their tags are.
	 */
	@Override
	public boolean equals(Object other) {
		// VR and value are ignored, so a HashSet keeps only the first element added for each tag.
		return other instanceof DicomElement && tag.equals(((DicomElement) other).tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}
}
