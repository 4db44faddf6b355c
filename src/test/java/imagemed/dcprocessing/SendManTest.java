/*
 * Feeds storescu exit codes and log text to SendMan.toResult and checks which ResultCode is
 * chosen, then checks the sign of each code's exit code. A positive exit code marks an outcome a
 * retry may cure, such as a refused or broken association. A negative one marks an outcome a retry
 * will not change, such as a store error answer or no device, and 0 marks success.
 */
package imagemed.dcprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import imagemed.dcprocessing.SendMan.ResultCode;
import imagemed.dcprocessing.SendMan.SendResult;

import org.junit.jupiter.api.Test;

class SendManTest {

	private static ResultCode code(int exitCode, String log, boolean withPbr) {
		return SendMan.toResult(exitCode, log, withPbr).getCode();
	}

	@Test
	void storescuOutcomeGivesTheResult() {
		String accepted = "I: Association Accepted (Max Send PDV: 16372)\n";
		assertEquals(ResultCode.SEND_OK, code(0, accepted + "I: Received Store Response (Success)\n", false));
		// A successful store with withPbr set gives SEND_OK_APPLY instead of SEND_OK.
		assertEquals(ResultCode.SEND_OK_APPLY, code(0, accepted + "I: Received Store Response (Success)\n", true));
		assertEquals(ResultCode.SEND_ERROR,
				code(1, "F: Association Request Failed: 0006:031c TCP Initialization Error: Connection refused", false));
		assertEquals(ResultCode.SEND_ERROR, code(1, "F: Association Rejected:\nF: Result: Rejected Permanent", false));
		assertEquals(ResultCode.SEND_FAILED,
				code(0, accepted + "I: Received Store Response (Error: Cannot understand)\n", false));
		// A missing presentation context still counts as good, SEND_OK_SOPLIST, even though
		// storescu exits with 1.
		assertEquals(ResultCode.SEND_OK_SOPLIST, code(1, accepted + "E: No presentation context for: CT\n", false));
		assertEquals(ResultCode.SEND_BROKEN,
				code(10, accepted + "E: Store Failed, file: x:\nE: 0006:0317 Peer aborted Association\n", false));
	}

	@Test
	void exitCodesTellWhetherARetryMayHelp() {
		assertTrue(ResultCode.SEND_ERROR.getExitCode() > 0);
		assertTrue(ResultCode.SEND_BROKEN.getExitCode() > 0);
		assertTrue(ResultCode.SEND_FAILED.getExitCode() < 0);
		assertTrue(ResultCode.SEND_NODEVICE.getExitCode() < 0);
		assertEquals(0, ResultCode.SEND_OK_APPLY.getExitCode());
		assertTrue(new SendResult(ResultCode.SEND_OK_SOPLIST).isGood());
		assertFalse(new SendResult(ResultCode.SEND_BROKEN).isGood());
	}
}
