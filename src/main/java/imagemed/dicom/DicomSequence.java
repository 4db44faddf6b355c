/*
 * A DicomElement with VR SQ and no value; its items are filled in place through the returned
 * Vector, as DicomParser.sequence does.
 */
package imagemed.dicom;

import java.util.Vector;

/**
 * A sequence element (VR SQ) and its items.
 */
public class DicomSequence extends DicomElement {
	private final Vector<DicomItem> items = new Vector<DicomItem>();

	public DicomSequence(DicomTag tag) {
		super(tag, "SQ", null);
	}

	public Vector<DicomItem> getItems() {
		return items;
	}
}
