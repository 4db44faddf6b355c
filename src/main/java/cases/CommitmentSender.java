/*
 * Decides whether a received object needs a storage commitment and, if so, starts a commit child
 * task for it. Unless the run is forced, the study's store state settles whether another device or
 * this one is next to archive, and either case ends the run early. Otherwise, when the
 * registration database reports commitment devices, a temporary copy of the instance is fetched
 * from the cloud, committed by an external script and deleted. The hostid then decides whether the
 * child task starts: a colon-separated path or a non-child host stops here. Missing arguments
 * return 125, errors return 1, and every other outcome returns 0.
 */
package cases;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;
import com.erad.cloud.pacs.CloudDicomStore;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.dotcom.DotcomConfig;
import imagemed.dotcom.DotcomDevice;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.StoreState;
import imagemed.util.Syslog;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class sends storage commitment of objects if required and starts the commit child task.
 *
 */
public class CommitmentSender extends IMScript {

	/** Object to access log facility. */
	static Syslog genLogger = new Syslog("sendCommitment", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	
	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if (argv == null) return false;

		boolean bReturn = true;
		try {
			// "-f" is a bare flag; s, o and H each take an argument.
			GetOpt go = new GetOpt(argv, "fs:o:H:");
			String opt = null;
			while(null != (opt = go.getNextOption())) {
				if ("f".equals(opt)) {
					prpArgs.setProperty("isForced", "true");
				} else if ("s".equals(opt)) {
					prpArgs.setProperty("study", go.getArgument());
				} else if ("o".equals(opt)) {
					prpArgs.setProperty("file", go.getArgument());
				}  else if ("H".equals(opt)) {
					prpArgs.setProperty("hostid", go.getArgument());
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
		
		String study = prpArgs.getProperty("study");
		String file = prpArgs.getProperty("file");
		String hostid = prpArgs.getProperty("hostid");
		// Only the exact value "true", which only -f sets, forces the run.
		boolean isForced = "true".equals(prpArgs.getProperty("isForced"));

		if ((study == null) || (file == null) || (hostid == null)) {
			genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
			return 125;
		}
		
		/* Unless forced, check whether another device is next to archive
		 * the object or whether we archive it ourselves.
		 */
		
		if (!isForced) {
		
			try {
				DotcomDevice selfDevice = DotcomConfig.selfDevice();
				// A missing self device is thrown as IMException, caught below, and returns 1.
				if (selfDevice == null) {
					throw new IMException("Dotcom configuration does not contain information on current device");
				}
				StoreState storestate = new StoreState (study);
				storestate.load();
				// A non-null result means another device archives next, so neither the commitment
				// nor the child task happens here.
				String parent = storestate.getNextToArchiveDevice(selfDevice);
				if (parent != null) {
					// Next to archive the object is not us.
					return 0;
				}
				String archiveServer = storestate.getArchiveServer();
				if (archiveServer == null) {
					// With no archive server in the store state, the Archive setting in
					// archive.cfg under ARCHIVE_VAR decides: "yes" or "external" means this device
					// archives and the run ends; any other value falls through.
					String archSetting = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive");
					if ("yes".equals(archSetting) || "external".equals(archSetting)) {
						// We will archive
						return 0;
					}	
				} else if (archiveServer.equals(selfDevice.getId())) {
					// We will archive
					return 0;
				}
			} catch (IMException imEx) {
				genLogger.syslog(3, "Exception caught in CommitmentSender for study " + study + "[" + imEx.getMessage() + "]");
				return 1;
			}
		}

		// The database connection is closed at the end of this block, before the commit child is
		// started.
		try(RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			// When the send commitment feature is enabled, commit a temp copy of the object from the Cloud
			File objFile = null;
			try {
				if (rdbc.cDB().haveComU()) {
					// An instance UID that cannot be parsed from the file name returns 1 before
					// any cloud access.
					String instanceUID = Helper.getInstanceUIDFromFileName(file);
					if (instanceUID == null) {
						genLogger.syslog(3, "Error while parsing instance UID from file name: " + file);
						return 1;
					}
					
					CloudAccess cloud = new CloudAccess();	
					CloudDicomStore dicomStore = cloud.getDicomStoreForStudy(study);
					String series = CloudDicomHelper.getObjectSeriesUID(dicomStore, study, instanceUID);
					
					// The millisecond suffix gives repeated runs for the same instance different
					// temp names in TMP.
					objFile = new File(IMEnvBase.getEnv("TMP"), "/" + instanceUID + "." + System.currentTimeMillis()); 
					try (FileOutputStream fos = new FileOutputStream(objFile)) {
						// The stream is closed before the commit script reads the file.
						dicomStore.retrieveInstance(study, series, instanceUID, fos);
					}
					
					// Run the commit script on the temp file retrieved from the Cloud
					Helper.runCommand(new String[] {IMEnvBase.getEnv("COMMIT_HOME") + "/bin/commitObject.sh", "-o", objFile.getAbsolutePath(), "-s"});
				}
			} catch (IllegalArgumentException ex) {
				genLogger.syslog(3, "Invalid argument: " + ex.getMessage());
				return 1;
			} catch (SQLException e) {
				genLogger.syslog(3, "MySQL error occurred while checking Storage Commitment devices in " + IMEnvBase.getEnv("DEVSERVTBL"));
				return 1;
			} catch (Exception e) {
				genLogger.syslog(3, "CommitmentSender: GCP error for " + study + ": " + e.getMessage());
				return 1;
			} finally {
				// The temp file is deleted on every exit from the try, including error returns; it
				// stays null when no commitment devices exist or when failing before creation.
				if (objFile != null && objFile.exists()) {
					objFile.delete();
				}
			}
			
			// "a:b" gives two tokens and is treated as a path, returning 0; "host1" gives one
			// token and goes on to the child check.
			StringTokenizer st = new StringTokenizer(hostid, ":");
			if (st.countTokens() > 1) {
				// This hostid indicates a path
				return 0;
			} else {
				try {
					// Only a host registered as a child continues to the commit child; an SQL
					// error returns 1.
					if (!rdbc.cDB().isChild(hostid)) {
						// This hostid is not a child: do not go further!
						return 0;
					}
				} catch (SQLException e) {
					genLogger.syslog(3, "MySQL error occurred while checking " + hostid + " in " + IMEnvBase.getEnv("TARGETTBL"));
					return 1;
				}
			}
		}
		try {
			CommitChild.startCommitChild(context, study, file, hostid);
		} catch (SQLException e) {
			genLogger.syslog(3, "MySQL error occurred while starting commit child task [" + study + "/" + file + "/" + hostid + "]");
			return 1;
		}
		return 0;
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Checks if storage commitments need to be sent and start sending";
	}
	
	@Override
	protected String getProperty(String property, Properties args) {
		// "1PST" is answered with the study, defaulting to "Unknown study"; every other property
		// goes to the superclass.
		if ("1PST".equals(property)) {
			return args.getProperty("study", "Unknown study");
		} else {
			return super.getProperty(property, args);
		}
	}
	
	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.CPU");
		return resources;
	}
	
	@Override
	public DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String file = args.getProperty("file", "UNKNOWN_OBJECT");
		String receivedFrom = args.getProperty("hostid", "");
		// A non-empty hostid is appended as " to <hostid>]".
		if (!"".equals(receivedFrom)) {
			receivedFrom = " to " + receivedFrom + "]";
		}
		String id = "autofwd." + study;
		String message = "Sending commitment about reception of " + study + "/" + file + receivedFrom;
		// A return code of -1 gives one "failed" report. Positive codes report only on retries
		// divisible by 10, so code 1 at retry 20 reports with id "autofwd.<study>.20", while retry
		// 3 gives null.
		if (returnCode == -1) {
			return new DrWatson(id + ".failed", 1, 0, 
					"FAILED: " + message);
		} else if ((returnCode > 0) && ((retry % 10) == 0)) {
			return new DrWatson(id + "." + retry, 1, 0, 
					"ERROR: " + message + " [Retry #" + retry + "]");
		} else {
			return null;
		}
	}

	@Override
	protected String toPrintString(Properties args) {
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String file = args.getProperty("file", "UNKNOWN_OBJECT");
		String receivedFrom = args.getProperty("hostid", "");
		if (!"".equals(receivedFrom)) {
			receivedFrom = " to " + receivedFrom + "]";
		}
		// The text matches the Watson message body, except for the doubled space before the study.
		return "Sending commitment about reception of  " + study + "/" + file + receivedFrom;
	}
}
