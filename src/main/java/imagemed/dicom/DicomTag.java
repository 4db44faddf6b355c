/*
 * A value type for a (group, element) pair; equality, hashing and printing all derive from the two
 * numbers.
 */
package imagemed.dicom;

/**
 * A DICOM tag: group and element.
 */
public class DicomTag {
	private final int group;
	private final int element;

	public DicomTag(int group, int element) {
		this.group = group;
		this.element = element;
	}

	public int getGroup() {
		return group;
	}

	public int getElement() {
		return element;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DicomTag && ((DicomTag) other).group == group && ((DicomTag) other).element == element;
	}

	@Override
	public int hashCode() {
		// Packs both 16-bit parts, so (0008,0016) gives 0x00080016 and distinct tags hash
		// distinctly.
		return (group << 16) | element;
	}

	@Override
	public String toString() {
		return String.format("(%04x,%04x)", group, element);
	}
}
