/*
 * Wraps a parser; createDicomFile turns a null parser into a null result, so a failed parse from
 * DicomCache yields no DicomFile.
 */
package imagemed.dicom;

/**
 * A parsed DICOM object.
 */
public class DicomFile {
	private final DicomParser parser;

	private DicomFile(DicomParser parser) {
		this.parser = parser;
	}

	public static DicomFile createDicomFile(DicomParser parser) {
		return parser == null ? null : new DicomFile(parser);
	}

	public DicomParser getParser() {
		return parser;
	}
}
