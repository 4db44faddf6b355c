/*
 * Keeps elements in read order in a list. Lookups scan it linearly and return the first element
 * with an equal tag, so a repeated tag yields its first occurrence.
 */
package imagemed.dicom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data set, or an item of a sequence: its elements in order.
 */
public class DicomItem implements Iterable<DicomElement> {
	private final List<DicomElement> elements = new ArrayList<DicomElement>();

	public void add(DicomElement element) {
		elements.add(element);
	}

	public DicomElement getElement(int group, int element) {
		return getElement(new DicomTag(group, element));
	}

	/**
	 * Only this level is searched; elements inside sequence items are not found here.
	 */
	public DicomElement getElement(DicomTag tag) {
		for (DicomElement e : elements) {
			if (e.getTag().equals(tag)) {
				return e;
			}
		}
		return null;
	}

	public String getElementValue(int group, int element) {
		return getElementValue(new DicomTag(group, element));
	}

	public String getElementValue(DicomTag tag) {
		DicomElement e = getElement(tag);
		// Returns null both for a missing element and for one without a value, such as bulk data.
		return e == null ? null : e.getValue();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public Iterator<DicomElement> iterator() {
		return elements.iterator();
	}
}
