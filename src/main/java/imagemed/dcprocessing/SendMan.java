package imagemed.dcprocessing;

/**
 * Sends DICOM objects to the devices.
 */
public class SendMan {

	public enum ResultCode {
		SEND_OK, SEND_OK_APPLY, SEND_OK_SOPLIST, SEND_ERROR, SEND_FAILED, SEND_NODEVICE, SEND_BROKEN;

		public int getExitCode() {
			throw new UnsupportedOperationException("TODO");
		}
	}

	public static class SendResult {
		private final ResultCode code;
		private final String message;

		public SendResult(ResultCode code) {
			this(code, null);
		}

		public SendResult(ResultCode code, String message) {
			this.code = code;
			this.message = message;
		}

		public boolean isGood() {
			throw new UnsupportedOperationException("TODO");
		}

		public ResultCode getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	private final String folder;

	public SendMan(String folder) {
		this.folder = folder;
	}

	public boolean createProcess(String procId, String peer) {
		throw new UnsupportedOperationException("TODO");
	}

	public void deleteProcess(String procId) {
		throw new UnsupportedOperationException("TODO");
	}

	public SendResult sendObject(String procId, String storePath, String objectFile, String pbrFile, String jobId,
			boolean fallback) {
		throw new UnsupportedOperationException("TODO");
	}
}
