/*
 * Forwards a local object file for a study to a destination through a shared send manager, then
 * records the outcome with an inherited log-entry helper. parseArguments turns the options into
 * the study, file, hostid, pbrFile and user properties, which every other method reads. runCommand
 * checks the inputs and, when a PbR name is given, builds its full repository path before sending.
 * cleanup afterwards deletes the local file and drops the reference held on the PbR object.
 */
package cases;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;
import com.erad.cloud.pacs.CloudDicomStore;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.dcprocessing.SendMan;
import imagemed.jsputil.StudyToolbox;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;
import imagemed.util.ReferenceCounter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public class BlueLineForward extends ObjectForward {

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		
		if (argv == null) return false;
		
		boolean bReturn = true;
		try {
			// Every option in "s:o:H:u:r:" takes an argument; an unknown option, a GetOpt error or
			// any throwable makes parsing fail.
			GetOpt go = new GetOpt(argv, "s:o:H:u:r:");
			String opt = null;
			while(null != (opt = go.getNextOption())) {
				if ("s".equals(opt)) {
					prpArgs.setProperty("study", go.getArgument());
				} else if ("o".equals(opt)) {
					prpArgs.setProperty("file", go.getArgument());
				} else if ("H".equals(opt)) {
					prpArgs.setProperty("hostid", go.getArgument());
				} else if ("r".equals(opt)) {
					prpArgs.setProperty("pbrFile", go.getArgument());
				} else if ("u".equals(opt)) {
					prpArgs.setProperty("user", go.getArgument());
				} else {
					bReturn = false;
				}
			}
			if (0 != go.getError()) bReturn = false;
		} catch(Throwable th) {
			bReturn = false;
		}
		return bReturn;
	}
	
	@Override
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
		
		genLogger.syslog(6,"BlueLineForward RUNS");
		
		String study = prpArgs.getProperty("study");
		String file = prpArgs.getProperty("file");
		String hostid = prpArgs.getProperty("hostid");
		
		String pbrFile = prpArgs.getProperty("pbrFile");
		
		String user = prpArgs.getProperty("user");
		
		// Study, file and hostid are all required, but their absence returns 0 like success, and
		// it is only written to syslog, not to the log entry.
		if ((study == null) || (file == null) || (hostid == null)) {
			genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
			return 0;
		}
		
		File dicomFile = new File(file);

		try {
			// A missing local file or a study unknown to StudyToolbox both record a failed entry
			// and return 0 without sending.
			if (!dicomFile.exists()) {
				createLogEntry(study, file, hostid, user, false, "Study Open Information file does not exist");
				return 0;
			} else if (!StudyToolbox.checkStudyExists(study, null)) {
				createLogEntry(study, file, hostid, user, false, "Study does not exist in GCP");
				return 0;
			}
			
			String fullPbRPath = null;
			if (pbrFile != null) {
				try {
					// The instance UID is everything after the first dot, so for "abc.1.2.3" it is
					// "1.2.3". With no dot, indexOf gives -1 and substring(0) keeps the whole
					// name.
					int pbrIndex = pbrFile.indexOf('.');
					String pbrInstance = pbrFile.substring(pbrIndex + 1);
					
					CloudAccess cloud = new CloudAccess();
					CloudDicomStore dicomStore = cloud.getDicomStoreForStudy(study);
					String pbrSeries = CloudDicomHelper.getObjectSeriesUID(dicomStore, study, pbrInstance);
					// The series comes from the cloud DICOM store, giving a path such as
					// "study/series/abc.1.2.3".
					fullPbRPath = study + "/" + pbrSeries + "/" +  pbrFile;
				} catch (Exception e) {
					genLogger.syslog(3, "BlueLineForward: repository error for " + study + ": " + e.getMessage());
					// A repository failure returns 1 before anything is sent.
					return 1;
				}
			}
			
			// The current thread id is passed to sendObject as its process identifier.
			String procId = String.valueOf(Thread.currentThread().getId());
			SendMan.SendResult result = s_sendManager.sendObject(procId, null, file, fullPbRPath, null, false);
			
			if (!result.isGood()) {
				// A missing device returns 0 with a fixed message; any other failure logs the send
				// message and returns the exit code mapped from its result code.
				if (result.getCode() == SendMan.ResultCode.SEND_NODEVICE) {
					createLogEntry(study, file, hostid, user, false, "Device was not found in the devices table");
					return 0;
				} else {
					createLogEntry(study, file, hostid, user, false, result.getMessage());
					return result.getCode().getExitCode();
				}
			} else {
				String logMessage = null;
				// SEND_OK_SOPLIST counts as success even though nothing was sent, so the entry is
				// marked good but carries an explanation.
				if (result.getCode() == SendMan.ResultCode.SEND_OK_SOPLIST) {
					logMessage = "Not sent due to object is not in the SOP class list";
				}
				createLogEntry(study, file, hostid, user, true, logMessage);
				return 0;
			}
		} catch (Exception e) {
			genLogger.syslog(3, "BlueLineForward: exception occured for " + study + ": " + e.getMessage());
			return 1;
		}
	}

	@Override
	protected void cleanup(Properties args) {
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		String hostid = args.getProperty("hostid");
		String pbrFile = args.getProperty("pbrFile");
		
		// Cleanup does nothing without study and hostid; file is not checked here.
		if ((null == study) || (hostid == null)) {
			return;
		}

		File dicomFile = new File(file);
		try {
			// A failed delete is only logged, so cleanup still goes on to release the PbR
			// reference.
			Files.deleteIfExists(dicomFile.toPath());
		} catch (IOException e) {
			genLogger.syslog(3, "BlueLineForward: failed to delete blueLineSRFile for " + study + ": " + e.getMessage());
		}
		
		if (pbrFile != null) {
			// The reference is keyed by study and PbR name and owned by "blueline_" plus the file
			// path; it is released only when a PbR was given.
			try(RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
				// Now that we're done with the objects, remove our reference to it.
				ReferenceCounter.removeReference("OBJECTFILE",
						study + "/" + pbrFile, "blueline_" + file);
			}
		}
	}

	@Override
	protected String toPrintString(Properties args) {
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		String hostid = args.getProperty("hostid");
		String pbrFile = args.getProperty("pbrFile");
		String user = args.getProperty("user");

		StringBuffer printString = new StringBuffer(
				"Forward Study Open Information object " + study + "/" + file + " to " + hostid + " [user: " + user + "]");
		
		// The PbR name is appended only when present, e.g. "... to H1 [user: u] [PbR: abc.1.2.3]".
		if (pbrFile != null) {
			printString.append(" [PbR: " + pbrFile + "]");
		}
		
		return printString.toString();
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Forwards Study Open Information object to peer";
	}

}
