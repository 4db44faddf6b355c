/*
 * Runs dcmtk's storescu as a child process for each object and turns its exit code and verbose log
 * into a SendResult. A caller registers a peer under a process id with createProcess, calls
 * sendObject any number of times with that id, and ends with deleteProcess; sendObject looks the
 * peer up in the device table on every call. Cloud objects are fetched into a subfolder of the
 * shared folder for each send and are removed in finally, whatever the outcome.
 */
package imagemed.dcprocessing;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.pacs.store.ConfigDB;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.dotcom.DotcomConfig;
import imagemed.exception.IMException;
import imagemed.util.Helper;
import imagemed.util.RunCommandResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends DICOM objects to the devices with dcmtk's storescu. Each thread has its send process: the
 * peer it sends to (createProcess/deleteProcess). The peer's address, port and AE title come from
 * the device table; this server calls with its SelfId as AE title. An object is a local file when
 * one is at the given path, else "study/series/file" in the cloud store, fetched into this SendMan's
 * folder for the send and removed afterwards.
 */
public class SendMan {

	/**
	 * The outcomes of a send. The exit code is 0 for the good ones, positive where a retry may
	 * help, negative where it cannot.
	 */
	public enum ResultCode {
		/**
		 * SEND_OK_APPLY marks a good send that carried a PbR, and SEND_OK_SOPLIST one the peer had
		 * no presentation context for; both count as good.
		 */
		SEND_OK(0), SEND_OK_APPLY(0), SEND_OK_SOPLIST(0), SEND_ERROR(1), SEND_FAILED(-1), SEND_NODEVICE(-2),
		SEND_BROKEN(2);

		private final int exitCode;

		ResultCode(int exitCode) {
			this.exitCode = exitCode;
		}

		public int getExitCode() {
			return exitCode;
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

		/**
		 * True for the SEND_OK codes.
		 */
		public boolean isGood() {
			return code == ResultCode.SEND_OK || code == ResultCode.SEND_OK_APPLY || code == ResultCode.SEND_OK_SOPLIST;
		}

		public ResultCode getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	private final String folder;
	/**
	 * Maps procId to the peer device name; the map is concurrent because each thread registers and
	 * removes its own entry.
	 */
	private final Map<String, String> processes = new ConcurrentHashMap<String, String>();

	public SendMan(String folder) {
		this.folder = folder;
	}

	/**
	 * Keeps the peer as the send process of procId.
	 */
	public boolean createProcess(String procId, String peer) {
		processes.put(procId, peer);
		// All processes share the folder; mkdirs returns false when it already exists, so
		// isDirectory makes an existing folder count as success.
		return new File(folder).mkdirs() || new File(folder).isDirectory();
	}

	public void deleteProcess(String procId) {
		processes.remove(procId);
	}

	/**
	 * Sends the object, with the PbR when given (both "study/series/file" in the cloud store of
	 * storePath, or the object a local file), to the peer of procId. fallback proposes only the
	 * files' own transfer syntaxes, so storescu converts nothing.
	 */
	public SendResult sendObject(String procId, String storePath, String objectFile, String pbrFile, String jobId,
			boolean fallback) {
		String peer = processes.get(procId);
		ConfigDB.DeviceInfo device;
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			// When no peer is registered the lookup is skipped; both a missing peer and an unknown
			// device end as SEND_NODEVICE, whose negative code means no retry.
			device = peer == null ? null : rdbc.cDB().getDeviceInfo(peer);
		} catch (IMException e) {
			return new SendResult(ResultCode.SEND_ERROR, e.getMessage());
		}
		if (device == null) {
			return new SendResult(ResultCode.SEND_NODEVICE, "Device " + peer + " not found");
		}
		// A work folder for this send, for example folder/p1-42 for procId p1 and counter 42; the
		// finally block removes it together with whatever was fetched.
		File work = new File(folder, procId + "-" + Helper.getCounter());
		try {
			// -v produces the log that toResult reads; -aet is this server's SelfId and -aec is
			// the device's AE title.
			List<String> cmd = new ArrayList<String>(List.of("storescu", "-v", "-aet", DotcomConfig.selfId(), "-aec",
					device.aeTitle));
			if (fallback) {
				cmd.add("-R");
			}
			cmd.add(device.address);
			cmd.add(String.valueOf(device.port));
			File local = new File(objectFile);
			// An existing local file is sent as it is; otherwise the name is read as
			// study/series/file and fetched.
			cmd.add(local.isFile() ? local.getPath() : fetch(storePath, objectFile, work));
			// A PbR equal to the object is not added twice, but a non-null pbrFile still yields
			// SEND_OK_APPLY on success.
			if (pbrFile != null && !pbrFile.equals(objectFile)) {
				cmd.add(fetch(storePath, pbrFile, work));
			}
			RunCommandResult res = Helper.runCommandEx(cmd.toArray(new String[0]), null);
			Helper.DEBUG("SendMan", cmd + " [job " + jobId + "] exited with " + res.getExitCode() + ": "
					+ res.getOutput() + res.getError());
			return toResult(res.getExitCode(), res.getOutput() + res.getError(), pbrFile != null);
		} catch (IOException e) {
			return new SendResult(ResultCode.SEND_ERROR, "Sending " + objectFile + " to " + peer + ": " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees it.
			Thread.currentThread().interrupt();
			return new SendResult(ResultCode.SEND_ERROR, "Interrupted");
		} finally {
			// listFiles returns null when the folder was never created, as for a local object;
			// fetch writes only plain files into it, so deleting them lets the folder go.
			File[] files = work.listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
			work.delete();
		}
	}

	/**
	 * Maps storescu's exit code and log (-v) to a result: the association refused or the peer not
	 * reached may pass (SEND_ERROR); an object the peer has no presentation context for is not in its
	 * SOP class list; a store the peer answers with a failure status is SEND_FAILED; an
	 * association broken during the transfer is SEND_BROKEN.
	 */
	static SendResult toResult(int exitCode, String log, boolean withPbr) {
		// A Store Response with any status other than Success or Warning counts as failed, even
		// when storescu exits with 0.
		boolean failedStatus = log.lines().anyMatch(l -> l.contains("Received Store Response (")
				&& !l.contains("(Success") && !l.contains("(Warning"));
		if (exitCode == 0 && !failedStatus) {
			return new SendResult(withPbr ? ResultCode.SEND_OK_APPLY : ResultCode.SEND_OK);
		}
		// The last E: or F: line becomes the message; for example, exit 1 with no such line gives
		// "storescu exited with 1".
		String last = log.lines().filter(l -> l.startsWith("E:") || l.startsWith("F:")).reduce((a, b) -> b)
				.orElse("storescu exited with " + exitCode);
		// The checks run in this order, so a rejected association wins over any later match in the
		// same log.
		if (log.contains("Association Rejected") || log.contains("Association Request Failed")) {
			return new SendResult(ResultCode.SEND_ERROR, last);
		}
		if (log.contains("No presentation context for")) {
			return new SendResult(ResultCode.SEND_OK_SOPLIST);
		}
		if (failedStatus || log.contains("unknown storage SOP class")) {
			return new SendResult(ResultCode.SEND_FAILED, last);
		}
		// An accepted association with no other match was lost during the transfer; SEND_BROKEN is
		// positive, so a retry may help.
		if (log.contains("Association Accepted")) {
			return new SendResult(ResultCode.SEND_BROKEN, last);
		}
		return new SendResult(ResultCode.SEND_ERROR, last);
	}

	/**
	 * Fetches "study/series/file" from the cloud store into the work folder.
	 */
	private static String fetch(String storePath, String object, File work) throws IOException {
		// For example, S/R/CT.X splits into study S, series R and file CT.X, whose instance UID
		// Helper derives; any other number of parts fails.
		String[] parts = object.split("/");
		if (parts.length != 3) {
			throw new IOException("Not an object of the cloud store: " + object);
		}
		work.mkdirs();
		File target = new File(work, parts[2]);
		try (OutputStream out = new FileOutputStream(target)) {
			new CloudAccess().getDicomStoreForStudy(parts[0], storePath).retrieveInstance(parts[0], parts[1],
					Helper.getInstanceUIDFromFileName(parts[2]), out);
		}
		return target.getPath();
	}
}
