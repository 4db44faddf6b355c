package imagemed.dicom;

/**
 * Reads a DICOM Part 10 object: from the cloud store (study and object name) or from a local file.
 */
public class DicomParser {
	private final String study;
	private final String fileName;
	private String dicomStorePath;
	private DicomItem dataset;

	public DicomParser(String study, String fileName) {
		this.study = study;
		this.fileName = fileName;
	}

	public void setdicomStorePath(String dicomStorePath) {
		this.dicomStorePath = dicomStorePath;
	}

	public boolean parse(boolean full, String options) {
		throw new UnsupportedOperationException("TODO");
	}

	public DicomItem getDataset() {
		return dataset;
	}
}
