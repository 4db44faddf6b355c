package imagemed.dicom.diff;

/**
 * How an incoming object compares with the stored copy.
 */
public class DcmCompareResult {
	public enum Code {
		NEWER, SAME, OLDER
	}

	private Code code;

	public DcmCompareResult(Code code) {
		this.code = code;
	}

	public Code getCode() {
		return code;
	}

	public void setCode(Code code) {
		this.code = code;
	}

	public String datesToString() {
		throw new UnsupportedOperationException("TODO");
	}
}
