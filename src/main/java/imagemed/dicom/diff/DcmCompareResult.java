/*
 * Carries the verdict of DcmReader.compare. Only the package constructor sets the dates, so the
 * results for a missing copy and for SAME carry null dates.
 */
package imagemed.dicom.diff;

/**
 * How an incoming object compares with the stored copy, with the dates that decided it.
 */
public class DcmCompareResult {
	public enum Code {
		NEWER, SAME, OLDER
	}

	private Code code;
	private String incomingDate;
	private String storedDate;

	public DcmCompareResult(Code code) {
		this.code = code;
	}

	DcmCompareResult(Code code, String incomingDate, String storedDate) {
		this(code);
		this.incomingDate = incomingDate;
		this.storedDate = storedDate;
	}

	public Code getCode() {
		return code;
	}

	public void setCode(Code code) {
		this.code = code;
	}

	public String datesToString() {
		return "incoming: " + incomingDate + ", stored: " + storedDate;
	}
}
