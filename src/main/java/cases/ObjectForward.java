/*
 * Runs as a task script that forwards one stored DICOM object of a study to one peer device,
 * taking the study, file and host from command-line options that parseArguments copies into
 * properties. batchOpen creates a per-thread send process in the shared static SendMan, or skips
 * that for replica devices. runCommand then checks obsolescence and hub moves, marks the peer as
 * staged, updates reference counters, and reads series UIDs from the cloud DICOM store. It sends
 * the object through OnpremSyncService, the replica queue or SendMan, and may then resend the
 * study or start child tasks. batchClose drops the thread's send process, and cleanup releases the
 * object references named after the host.
 */
package cases;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;
import com.erad.cloud.pacs.CloudDicomStore;
import com.erad.cloud.pacs.OnpremSyncService;
import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;
import com.erad.pacs.services.settings.service.toolbox.DeviceSettingException;
import com.erad.pacs.services.usermanager.client.Session;
import com.erad.pacs.store.RegistrationDBConnector;
import com.erad.pacs.wormhole.queue.ReplicaDeviceList;
import com.erad.pacs.wormhole.queue.StoreDicomObjectCommand;

import imagemed.dcprocessing.SendMan;
import imagemed.dcprocessing.StudyForwarder;
import imagemed.dicom.DicomTag;
import imagemed.dicom.DicomTags;
import imagemed.dotcom.DotcomConfig;
import imagemed.dotcom.DotcomDevice;
import imagemed.dotcom.StudyAttributes;
import imagemed.dotcom.multihub.MHUtils;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.jsputil.JobTrackerToolbox;
import imagemed.jsputil.StudyToolbox;
import imagemed.meta.Meta;
import imagemed.meta.MetaContent;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMNetScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.util.CommitmentChecker;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.ObsolescenceInfo;
import imagemed.util.OperLogEntry;
import imagemed.util.ReferenceCounter;
import imagemed.util.StoreState;
import imagemed.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectForward extends IMNetScript implements Collapsible
{
	/**
	 * Two syslog channels with facilities from the environment: operLogger carries the operation
	 * log entries written by createLogEntry, and genLogger carries diagnostics from runCommand and
	 * batchOpen.
	 */
	static Syslog operLogger = new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	static Syslog genLogger = new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	/**
	 * Shared by every instance and thread and created lazily by checkAndCreateSendMan; each worker
	 * thread owns one send process inside it, keyed by its thread id.
	 */
	static SendMan s_sendManager = null;

	/**
	 * Registers numeric ids for the child task kinds; runCommand calls this before it can start a
	 * child such as COMMITMENT_SENDER.
	 */
	static void setChildIDs(IMScriptContext context) {
		context.setChildID("COMMITMENT_SENDER", 1);
		context.setChildID("FORWARD_OBJECT", 2);
	}
	/**
	 * Synchronized so that concurrent batchOpen calls build at most one SendMan; later calls see
	 * the existing instance and return true at once.
	 */
	static synchronized boolean checkAndCreateSendMan(){
		if(s_sendManager!=null){
			return true;
		}
		s_sendManager = new SendMan(IMEnvBase.getEnv("TMP")+"/sendman");
		return s_sendManager!=null;
	}
	/**
	 * Copies option values into prpArgs under fixed keys; parsing goes on after a bad option so
	 * that every problem is logged, but any unknown option, GetOpt error or thrown exception makes
	 * the result false.
	 */
	protected boolean parseArguments(String[] argv,Properties prpArgs)
	{
		if(argv == null)
			return false;
		
		boolean bReturn = true;
		
		try{
			// A colon after a letter means that option takes a value; -E is a bare flag stored as
			// "true", and -i and -m are accepted but ignored.
			GetOpt go = new GetOpt(argv,"s:o:H:u:i:m:C:t:r:Eg:");
			String opt = null;
			while(null != (opt=go.getNextOption())){
				if("s".equals(opt)){
					prpArgs.setProperty("study",go.getArgument());
				}
				else if("o".equals(opt)){
					prpArgs.setProperty("file",go.getArgument());
				}
				else if ("H".equals(opt)){
					prpArgs.setProperty("hostid",go.getArgument());
				}
				else if ("r".equals(opt)){
					prpArgs.setProperty("pbrFile",go.getArgument());
				}
				else if ("u".equals(opt)){
					prpArgs.setProperty("user",go.getArgument());
				}
				else if ("C".equals(opt)){
					prpArgs.setProperty("commitHost",go.getArgument());
				}
				else if ("E".equals(opt)){
                    prpArgs.setProperty("hasEditChanges","true");
                }
				else if ("m".equals(opt)||"i".equals(opt)){
					Helper.DEBUG("not used parameter:" + opt);
				}
				else if ("g".equals(opt)) {
					prpArgs.setProperty("storePath", go.getArgument());
				}
				else{
					Helper.ERRORLOG("invalid parameter:" + opt);
					bReturn = false;
				}
			}
			
			// A nonzero GetOpt error code fails parsing even when every option seen was
			// recognised.
			if(0!=go.getError()){
				Helper.ERRORLOG("invalid:" + go.getError());	
				bReturn = false;
			}
		}
		catch(Throwable th)
		{
			Helper.ERRORLOG("invalid:" + Helper.throwable2String(th));
			bReturn = false;
		}

		return bReturn;
	}


    /**
     * define the device proceeds with the event
     */
    protected String getPeer(Properties args )
    {
    	// The -H value; batchOpen returns -1 when it is null, and getResources uses it to name the
    	// device resources.
    	return args.getProperty("hostid"); 
    }
    
    
	/**
	 * Returns 0 when the object is sent or deliberately skipped, 1 for conditions that
	 * getWatsonMessage reports only on every tenth retry, -1 when the onprem resend for edit
	 * changes fails, or the SendMan exit code after a failed send; each outcome also adds one to a
	 * job tracker field.
	 */
	protected int runCommand( Properties prpArgs, int retry, IMScriptContext context)
	{
		// try-with-resources closes the registration connector on every return path below.
		try ( RegistrationDBConnector rdbc = RegistrationDBConnector.instance() ) {		
	
			String study = prpArgs.getProperty("study");
			String file = prpArgs.getProperty("file");
			String hostid = prpArgs.getProperty("hostid");
			String pbrFile = prpArgs.getProperty("pbrFile");
			String user = prpArgs.getProperty("user");
			String commitHost = prpArgs.getProperty("commitHost");
			String storePath = prpArgs.getProperty("storePath");		
			Helper.DEBUG("ObjectForward runs for study:" + study + " file:" + file);
			boolean hasEditChanges= "true".equals(prpArgs.getProperty("hasEditChanges"));
			
			// All three values are required; otherwise control drops to the end, which logs the
			// missing arguments and returns 0.
			if (study != null && file != null && hostid != null) {
				// getting the "parents" router id is not harmful for non-router devices
                String routerId = null, studyRouterId;
                try {
                    // A null or blank router id for the destination means it is not a router
                    // device, and objects then go through SendMan or the replica queue.
                    routerId = rdbc.cDB().getRouterId(hostid);
                } catch (SQLException sqlEx) {
                    genLogger.syslog(3, "Could not get router id for the host " + hostid 
                            + " when forwarding the " + study + "/" + file
                            + ": " + Helper.throwable2String(sqlEx));
                	return 1;
                }
                // getting owner's router id (even for non-routed devices)
                try {
                    studyRouterId = rdbc.sDB().getRouterId(study);
                } catch (IMException sqlEx) {
                    genLogger.syslog(3, "Could not get router id for the study " + study 
                    		+ " when forwarding the " + study + "/" + file + ": "
                            + Helper.throwable2String(sqlEx));
                	return 1;
                }
                // isSameRouterDevice needs the study's router id to equal the destination's; only
                // then are objects handed to OnpremSyncService.
                boolean isRouterDevice = routerId!=null && !routerId.isBlank();
                boolean isSameRouterDevice = isRouterDevice && studyRouterId!=null 
                		&& studyRouterId.equals(routerId);
				boolean isReplica = false;
				try {
					// This result later chooses between sendToReplica and SendMan.
					isReplica = ReplicaDeviceList.get().isReplicaDevice(hostid);
				} catch (DeviceSettingException e) {
					genLogger.syslog(
							3, 
							String.format(
								"Checking if '%s' device is a replica failed: %s",
								hostid,
								Helper.throwable2String(e)
								)
							);
					JobTrackerToolbox.addOneToField(context.getJobId(), "JTNR");
					return 1;
				}
								
				// Child ids must be registered before CommitChild or createChildTask run below.
				setChildIDs(context);
				
				// Check whether the object or the study is deleted (nuked)
				boolean isNonOrderpbR = file.startsWith("PbR.") && !StudyToolbox.isOrder(study);
				
				boolean obsoletePbR = false;
				// Example: for an obsolete non-order study, "PbR.1.2" sets obsoletePbR and carries
				// on, while "CT.1.2" is counted and returns 0; for an obsolete order, the
				// child_<hostid> reference on the study directory is removed first.
				if (ObsolescenceInfo.isStudyObsolete(study)) {
					if (!isNonOrderpbR) {
						genLogger.syslog(3,
								"The study " + study + " is nuked/obsoleted");
						if (StudyToolbox.isOrder(study)) {
							genLogger.syslog(6, "Order " + study +
									" has been nuked; Cleanup child_" + hostid + " reference");
							ReferenceCounter.removeReference(rdbc.nativeDB(), "STUDYDIR",
									study, "child_" + hostid);
						} else {
							genLogger.syslog(3,"The study " + study + " is obsolete");
						}
						JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");
						return 0;
					}
					obsoletePbR = true;
				} else if (Files.exists(MHUtils.getInfoFile(study))) {
					JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");
					Logger logger = LogManager.getLogger(ObjectForward.class);
					logger.info("Study  " + study + " is being moved to another hub; do not forward " + file + " to " + hostid);
					return 0;
				}

				genLogger.syslog(7, "Object Forward "+study+" "+file+" "+hostid+" #1");
				DotcomDevice selfDevice = null;

				try {
					// selfDevice is needed later for the parent and child checks and for finding
					// the study parent.
					selfDevice = DotcomConfig.selfDevice();
				} catch (IMException imEx) {
					genLogger.syslog(3, 
						"Dotcom Configuration contains no information on current device");
					JobTrackerToolbox.addOneToField(context.getJobId(), "JTNR");
					return 1;
				}
				// When archive mode is "external", orders are never sent to the configured
				// ExternalStore host; the rejection is logged and the task ends with 0.
				if (StudyToolbox.isOrder(study)) {
					boolean hasExternalArchive = "external".equals(
							IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
					String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, 
							"ExternalStore");
					if (hasExternalArchive && hostid.equals(externalStore)) {
						createLogEntry(study, file, hostid, user, false, 
								"Reject forwarding order to external archive", false, 
								JobTrackerToolbox.ProblemType.NOTEXIST, true, context);
						JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");
						return 0;
					}
				}

				try {
					// Skipped when obsoletePbR is already set. An invalidated object is not sent,
					// but a child named by -C still gets its commitment through CommitChild; a
					// parse failure returns 1.
					if (!obsoletePbR && ObsolescenceInfo.isDicomFileObsolete(study, file)) {
						if (!isNonOrderpbR) {
							genLogger.syslog(3, "The object "+study+"/"+file+" is invalidated");
							if (commitHost != null && DotcomConfig.selfDevice().isChild(commitHost)) {
								genLogger.syslog(7, "Sending commitment to child "
										+commitHost+" for "+study+"/"+file);
								CommitChild.startCommitChild(context, study, file, commitHost);
							}
							JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");
							return 0;
						}
						obsoletePbR = true;
					}
				} catch (Exception e) {
					genLogger.syslog(3, "The DICOM object "+study+"/"+file+
							" could not be parsed: "+Helper.throwable2String(e));
					JobTrackerToolbox.addOneToField(context.getJobId(), "JTNR");
					return 1;
				}

				// The study's store state supplies the staged device list and studyParent, the
				// next device toward the study top, which later decides the commit references and
				// commitment.
				StoreState storestate = new StoreState(study); 
				String studyParent = null;
				genLogger.syslog(7, "Object Forward "+study+" "+file+" "+hostid+" #2");
				try {
					storestate.load();
					studyParent = storestate.getNextToStudyTop(selfDevice);
					// Only parent and child peers are tracked as staged owners.
					if (selfDevice.isChild(hostid) || selfDevice.isParent(hostid)) {
						// See if hostid is already marked as a staged owner on the 
						// destination device. If not, mark it and increase the reference
						// counters on the sourcehub side. 
						// After that, create and send a StudyAttributes object, that can
						// be used to initially or later refresh the staged owner list.
						String[] dotcomDevices = storestate.getDotcomDevices();
						boolean isOwnerStaged = false;
						if (dotcomDevices != null) {
							for (int i=0; i<dotcomDevices.length; i++) {
								if (hostid.equals(dotcomDevices[i])) {
									isOwnerStaged = true;
									break;
								}
							}
						}
						// The --setstaged change records hostid in the store state; a child_
						// reference is added only when the peer is not the study parent.
						if (!isOwnerStaged) {
							Vector<String> modStorestate = new Vector<String>();
							modStorestate.add("--setstaged");
							modStorestate.add(hostid);
							storestate.setMode(1);
							storestate.modify(modStorestate);
							if (!hostid.equals(studyParent)) {
								ReferenceCounter.createReference(rdbc.nativeDB(),
									"STUDYDIR", study, "child_"+hostid);
							}
						}
						// Built after the staging change so that it sees the updated store state;
						// a failure returns 1.
						StudyAttributes studyAttributes = new StudyAttributes(study, 
								hostid, context, storestate);
						if (studyAttributes.setAttributes(false,
								false)!= StudyAttributes.CheckResult.OK) {
							genLogger.syslog(3, "Setting study attributes for "+study+
									" on the target device ("+hostid+") failed");
							JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");
							return 1;
						}
					}
					// The commit_ reference is added before sending and removed again below if the
					// send fails.
					if (hostid.equals(studyParent)) {
						ReferenceCounter.addReference(rdbc.nativeDB(), "OBJECTFILE", 
								study+"/"+file, "commit_"+hostid);
					}
				} catch (IMException imEx) {
					genLogger.syslog(3, 
						"IMException caught when loading storestate.rec file for "+study);
					JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");
					return 1;
				}
				genLogger.syslog(7, "Object Forward "+study+" "+file+" "+hostid+" #3");

				// checkpoint -- when we get here, we're ready to send to the destination.
				if (pbrFile == null && file.startsWith("PbR.")) {
					pbrFile = file;
				}
				
				CloudAccess cloud = null;
				CloudDicomStore dicomStore = null;
				// A flag file per study, file and host; it is created after a SEND_BROKEN result,
				// its existence is passed to sendObject, and it is deleted after a good result.
				File fwdFallback = new File(IMEnvBase.getEnv("TMP")+"/fwdfallback-"+study+"-"+file+"-"+hostid);
				String objSeries = null;
				String pbrSeries = null;
				boolean isRouterStoredData = false;
				try {
					// The instance UID is the text after the first dot, e.g. "CT.1.2.3" gives
					// "1.2.3"; with no dot, indexOf returns -1 and the whole name is used.
					int index = file.indexOf('.');
					String instance = file.substring(index + 1);
					cloud = new CloudAccess();
					dicomStore = cloud.getDicomStoreForStudy(study, storePath);

					Map<DicomTag, String> tagValues = CloudDicomHelper.getObjectTagsValue(
							dicomStore, study, instance, 
							new DicomTag[] { DicomTags.SeriesInstanceUID, DicomTags.RouterUID });

					// Only when both tags come back are objSeries and isRouterStoredData set;
					// otherwise objSeries stays null and isRouterStoredData stays false.
					if (tagValues.size() == 2) {
						objSeries = tagValues.get(DicomTags.SeriesInstanceUID);
						String routerUid = tagValues.get(DicomTags.RouterUID);
						isRouterStoredData = routerUid!=null && !routerUid.isBlank();
					}

					if (pbrFile != null) {
						int pbrIndex = pbrFile.indexOf('.');
						String pbrInstance = pbrFile.substring(pbrIndex + 1);
						if (pbrFile.equals(file)) {
							pbrSeries = objSeries;
						} else {
							pbrSeries = CloudDicomHelper.getObjectSeriesUID(dicomStore, 
								study, pbrInstance);
						}
					}
				} catch (Exception e) {
					genLogger.syslog(3, "Object Forward "+study+" "+file+" "+hostid+": "+e.getMessage());
					return 1;
				}

				// SendMan receives paths in the form study/series/file.
				String objectFile = study+"/"+objSeries+"/"+file;
				String objectPbrFile = (pbrFile != null) ? study+"/"+pbrSeries+"/"+pbrFile : null;
				// A router device whose data is router-stored, that has edit changes, or that
				// belongs to another router sends nothing here and keeps this default success.
				SendMan.SendResult result = new SendMan.SendResult(SendMan.ResultCode.SEND_OK_APPLY);
				if(isRouterDevice){
					if(!isRouterStoredData && !hasEditChanges 
							&& isSameRouterDevice){
						// should be forwarded to onprem only in attached to hub case.
						boolean onpremForwardStatus = OnpremSyncService.forwardStudyFromOnprem(study, 
								hostid, "object:" + file, false, routerId);
						genLogger.syslog(7, "Object Forward to onprem " + study + " "
								+ file + " " + hostid + " status: " + onpremForwardStatus);
						if(onpremForwardStatus){
		        			result = new SendMan.SendResult(SendMan.ResultCode.SEND_OK_APPLY);
						}
						else{
		        			result = new SendMan.SendResult(SendMan.ResultCode.SEND_FAILED, 
		        					"SEND_FAILED");	
						}
					}
				}
				else{
					// The key is the thread id, matching the process that batchOpen created for
					// this thread.
					result = isReplica ? sendToReplica(study, file, hostid) :
        				s_sendManager.sendObject(
        					Long.toString(Thread.currentThread().getId()),
        					storePath, objectFile, objectPbrFile,
        						(context!=null ? context.getJobId() : null),
        					fwdFallback.exists()
        			);
        			genLogger.syslog(7, "Object Forward "+
        				study+" "+file+" "+hostid+" #4");
				}
				if (!result.isGood()) {
					genLogger.syslog(7, "Object Forward "+
						study+" "+file+" "+hostid+" #RESULT is error");
					if (hostid.equals(studyParent)) {
						ReferenceCounter.removeReference( rdbc.nativeDB(),
							"OBJECTFILE", study+"/"+file, "commit_"+hostid);
					}
					// An unknown device ends the task with 0 instead of an error code.
					if (result.getCode()==SendMan.ResultCode.SEND_NODEVICE) {
						createLogEntry(study, file, hostid, user, false, 
								"Device was not found in the devices table", false, 
								JobTrackerToolbox.ProblemType.NOTEXIST, true, context);
						JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");
						return 0;
					}
					String errMsg = result.getMessage();

					// After SEND_BROKEN the flag file is created so that the next attempt passes
					// true to sendObject, and the log message gets a note about it.
					if (result.getCode()==SendMan.ResultCode.SEND_BROKEN) {
						try {
							fwdFallback.createNewFile();
							if (errMsg==null) {
								errMsg = "";
							} else {
								errMsg += " ";
							}
							errMsg += "(skip TS conversion at next attempt)";
						} catch (IOException e) {
							Helper.ERRORLOG("Flag file " + fwdFallback.getAbsolutePath() + " could not be created");
						}
					}
					// Negative exit codes count as failures in both the tracker field and the log
					// entry; other error codes count in a different field.
					boolean failed = result.getCode().getExitCode() < 0;
					JobTrackerToolbox.addOneToField(context.getJobId(), failed ? 
						"JTNF" : "JTNR");
					createLogEntry(study, file, hostid, user, false, errMsg, true, 
							JobTrackerToolbox.ProblemType.TEMP, failed, context);
					return result.getCode().getExitCode();
				} 
				// A good result can still carry a message, which is logged as a NOTEXIST problem.
				if (result.getMessage()!=null) {
					createLogEntry(study, file, hostid, user, false, result.getMessage(), 
							false, JobTrackerToolbox.ProblemType.NOTEXIST, true, context);
				}
				if (result.isGood() && fwdFallback.exists()) {
					fwdFallback.delete();
				}

				genLogger.syslog(7, "Object Forward "+study+" "+file+" "+hostid+" #5");

				// After an applied send with edit changes, the rest of the study is resent.
				// priorityDelta is the external-store value for ExternalStore, the high-priority
				// value when the DICOM priority is "HIGH", and null otherwise.
				if (hasEditChanges && result.getCode() == SendMan.ResultCode.SEND_OK_APPLY) {
					Helper.DEBUG("ObjectForward hasEditChanges");
					String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, 
							"ExternalStore");
					String dPriority = StudyToolbox.getDICOMTag(study, file, 
						DicomTags.Priority, storePath);
					boolean isHighPriority = "HIGH".equals(dPriority);
	
					String priorityDelta = null;
					if (hostid.equals(externalStore)) {
						priorityDelta = "DELTA_FORWARD_OBJECT_EXTERNAL";
					} else if (isHighPriority) {
						priorityDelta = "DELTA_FORWARD_OBJECT_HIGH";
					}
	
					Collection<String> rules = null;
					try {
						// Per-host forwarding rules are kept in the study's meta document
						// "fwdrules_<hostid>"; if it is missing or unreadable, rules stays null
						// and no object filter applies.
						MetaContent metaContent = Meta.getMetaDoc(study,"fwdrules_"+hostid);
						 if(metaContent.getStatus().exists()) {
						 	rules = StudyToolbox.readRulesFromString(metaContent.getContent());
						 }
					} catch (IOException e) {
						// Collection has set to null
					}
					Helper.DEBUG("objectforward working from rules:"+rules);
	
					// All objects that match all the rules, if not all the
					// rules are "STUDY"
					TreeSet<String> ruleObjects = null;
					if(rules!=null && !rules.contains("study")) {
						ruleObjects = new TreeSet<String>();
						StudyToolbox.collectObjectsByRules(study, rules, ruleObjects, null);
					}
					try {
						List<String> studyInstances = 
							CloudDicomHelper.getInstancesInStudy(dicomStore, study);
						// Capacity is estimated at 80 characters for each instance that might be
						// appended.
						StringBuilder objectFilterRules = isRouterDevice ? 
							new StringBuilder(80*studyInstances.size())
							: new StringBuilder();
						// The current file is not forwarded again through DcAutoForward, but it
						// joins the onprem filter list, since the earlier onprem branch is skipped
						// when edit changes exist. A failure to start any DcAutoForward returns 1.
						for(String instance : studyInstances){
							if(file.equals(instance)) {
								if(isRouterDevice && 
										!isRouterStoredData && 
										isSameRouterDevice){
									objectFilterRules.append(" ");
									objectFilterRules.append(
											"object:" + instance);
								}
								continue;
							}
							if(ruleObjects!=null && !ruleObjects.contains(instance)) {
								continue;
							}
							if(isRouterDevice){
								if(!isRouterStoredData &&
										isSameRouterDevice){
									objectFilterRules.append(" ");
									objectFilterRules.append(
											"object:" + instance);
								}
							}
							else{
								try {
									DcAutoForward.startForwardToDev(context, study, instance, 
											file, priorityDelta, hostid, null, false, storePath);
								} catch(Exception e) {
									JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");
									return 1;
								}
							}
						}
						// The list reads like " object:A object:B"; substring(1) drops the leading
						// space, and an onprem failure returns -1, which getWatsonMessage reports
						// as FAILED straight away.
						if(objectFilterRules.length() > 0){
							String rulesString = objectFilterRules.substring(1);
							boolean onpremForwardStatus = OnpremSyncService.forwardStudyFromOnprem(
								study, hostid, rulesString, false, routerId);
							genLogger.syslog(7, "Object Forward to onprem " + study + " "
										+ file + " " + hostid + " status: " + onpremForwardStatus);
							if(!onpremForwardStatus){
								return -1;
							}
						}
					} catch (Exception e) {
						Helper.ERRORLOG("ObjectForward", "Forward all objects to autoforward devices"
								+" for Edit changes was not successful. ["+e.getMessage()+"]");
						return 1;
					}
					// Returning here skips the commitment step below.
					createLogEntry(study, file, hostid, user, true, 
						"Resends entire study to apply edit changes", false, 
						JobTrackerToolbox.ProblemType.NONE, true, context);
					JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");
					return 0;
				}
	
				// if commitment is needed and hostid is the parent or the external store, forward commitment..
				if (commitHost!=null && CommitmentChecker.get().isNeeded()) {
					genLogger.syslog(7, "Object Forward "+study+" "
							+file+" "+hostid+" #Send Commitment");
					boolean sendCommitment = false;
					if (hostid.equals(studyParent)) {
						sendCommitment = true;
					} else if ("external".equals(IMEnv.getConfigProperty(
							IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg","Archive"))) {
						sendCommitment = hostid.equals(IMEnv.getConfigProperty(
								IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg",
								"ExternalStore"));
					}
					if (sendCommitment) {
						String taskCmd = CommitmentSender.class.getCanonicalName()
								+" -f -s \""+study+"\" -o \""+file+"\" -H \""
								+commitHost+"\"";
						context.createChildTask("COMMITMENT_SENDER", taskCmd);
					}
				}
				String logMessage = null;
				// SEND_OK_SOPLIST means the object was skipped by SOP class, yet it is logged and
				// counted as a success with a note.
				if (result.getCode()==SendMan.ResultCode.SEND_OK_SOPLIST) {
					logMessage = "Not sent due to object is not in the SOP class list";
				}			
				createLogEntry(study, file, hostid, user, true, logMessage, false, 
						JobTrackerToolbox.ProblemType.NONE, true, context);
				JobTrackerToolbox.addOneToField(context.getJobId(), "JTNS");
				return 0;
			} 
			genLogger.syslog(3, "Missing arguments: ["+study+"/"+file+"/"+hostid+"]");
			JobTrackerToolbox.addOneToField(context.getJobId(), "JTNF");
			return 0;
		}
	}

	/**
	 * Success only means the store command was queued for the device. SEND_OK differs from
	 * SEND_OK_APPLY, so replicas never reach the edit-changes resend.
	 */
	SendMan.SendResult sendToReplica(String study,String file, String device){
		StoreDicomObjectCommand cmd = new StoreDicomObjectCommand(study, file);
		if (cmd.queueFor(device)) {
			return new SendMan.SendResult(SendMan.ResultCode.SEND_OK);
		} else {
			return new SendMan.SendResult(SendMan.ResultCode.SEND_ERROR);
		}
	}

	/**
	 * Passes a null context with trackError false, so the full overload never reads context.
	 */
	void createLogEntry(String study, String file, String hostid, String user, boolean isOK, String message) {
		createLogEntry(study, file, hostid, user, isOK, message, false, null, false, null);
	}

	/**
	 * If getting the session fails, sess stays null and logging continues with it. Success logs at
	 * level 6 and failure at level 3, and error tracking with a job id needs a non-null context.
	 */
	void createLogEntry(String study, String file, String hostid, String user, boolean isOK, 
			String message, boolean trackError, JobTrackerToolbox.ProblemType problemType, 
			boolean failed, IMScriptContext context) {
		Properties logPrp = StudyToolbox.getStudyDataForLogs(study);
		String logUser = (user==null) ? "unknown" : user;

		Session sess = null;
		try {
			sess = getTaskdSession();
		} catch (InvalidKeyException | SessionException | KeyStoreException | NoSuchAlgorithmException | 
				CertificateException | UnrecoverableEntryException | SignatureException | IOException e) {
			Helper.defaultCatch(e);
		}
		OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
		logEntry.setField(OperLogEntry.FIELD.USER, logUser);
		logEntry.setField(OperLogEntry.FIELD.FNAME, file);
		logEntry.setField(OperLogEntry.FIELD.STUDY, study);
		logEntry.setField(OperLogEntry.FIELD.PNAME, logPrp.getProperty("PNAME"));
		logEntry.setField(OperLogEntry.FIELD.MODALITY, logPrp.getProperty("MODALITY"));
		logEntry.setField(OperLogEntry.FIELD.HOST, hostid);
		if (message!=null) {
			logEntry.setField(OperLogEntry.FIELD.MESSAGE,message);
		}
		if (isOK) {
			logEntry.log(sess, operLogger, 6);
		} else {
			logEntry.log(sess, operLogger, 3);
			if (trackError) {
				JobTrackerToolbox.logError(sess, operLogger, logEntry, 
						context.getJobId(), failed, problemType);
			}
		}
		boolean logNeeded = false;
		try {
			// An IOException leaves logNeeded false and skips the study-level entry.
			logNeeded = StudyForwarder.needLog(study, hostid);
		} catch (IOException e) {
			// Not a problem
		}
		// The same entry is repeated at study level; a failure is repeated there only when it was
		// not already passed to JobTrackerToolbox.
		if(logNeeded) {
			logEntry.setLevel(OperLogEntry.LEVEL.STUDY);
			if(isOK) {
				logEntry.log(sess, operLogger, 6);
			} else if (!trackError) {
				logEntry.log(sess, operLogger, 3);
			}
		}
	}
	
    protected void cleanup(Properties args)
    {
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		String hostid = args.getProperty("hostid");
		String pbrFile = args.getProperty("pbrFile");

        if ((null == study) || (null == file) || (hostid == null)) {
            return;
        }
		try ( RegistrationDBConnector rdbc = RegistrationDBConnector.instance() ) {		
		
		ReferenceCounter.removeReference(rdbc.nativeDB(),"OBJECTFILE",study+"/"+file, "forward_"+hostid);
		
		if (pbrFile != null) {
			ReferenceCounter.removeReference(rdbc.nativeDB(),"OBJECTFILE",study+"/"+pbrFile, "fwd_"+file+"_"+hostid);
		}
		
		if ("external".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg","Archive"))
			&& hostid.equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg",
									     "ExternalStore"))) {
			ReferenceCounter.removeReference(rdbc.nativeDB(),"OBJECTFILE",study+"/"+file, "commit_dev_"+hostid);
		}
		}
    }

    /**
     * print parameters
     */
    protected String toPrintString(Properties args)
    {
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		String hostid = args.getProperty("hostid");
		String pbrFile = args.getProperty("pbrFile");
		String user = args.getProperty("user");

		StringBuffer printString=new StringBuffer("Forward DICOM file "+
												  study+"/"+file+" to "+hostid+
												  " [user: "+user+"]");
		if (pbrFile != null) 
			printString.append(" [PbR: "+pbrFile+"]");
		
		return printString.toString();					
    }

    /**
     * The id is "fwd.<study>.<host>". -1 produces a FAILED message at once, positive codes produce
     * one only when retry is a multiple of ten (0, 10, 20, but not 5), and every other case
     * returns null.
     */
    protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
		String study = args.getProperty("study");
        String hostid = args.getProperty("hostid");
		String id = "fwd."+study+"."+hostid;
		String message = "Error forwarding study to "+hostid+" ("+study+")";

		// returnCode==-1 is reported immediately
		if (returnCode==-1){
			return new DrWatson(id+".failed", 1, 0, "FAILED: "+message);
		}

		if (returnCode>0 && retry%10==0){
        	return new DrWatson(id+"."+retry, 1, 0, "ERROR: "+message+" [Retry #"+retry+"]");
		}

        return null;
    }

	protected String getDisplayName(Properties args) {
		return "Forwards DICOM object to peer";
	}

    protected String getProperty(String property, Properties args)
    {
		// Supplies the study and peer with fallback text for these two keys; every other key goes
		// to the superclass.
		if ("1PST".equals(property)) {
			return args.getProperty("study","Unknown study");	
		} else if ("1PPE".equals(property)) {
			return args.getProperty("hostid","Unknown peer");	
		}
		
		return super.getProperty(property, args);
    }
	
    /**
     * Define name of resource, used during execution of the command. 
     */
    protected List<String> getResources(Properties args)
    {
        // Holds the device's DICOM resource, one batch resource, and System.MEM for large files.
        ArrayList<String> resources = new ArrayList<String>();

	String device = getPeer(args);
        resources.add("System.NET.Devices:" + device + ".DICOM");

	IMEnv.debugLog("ObjectForward KEEP_ALIVE_BETWEEN_STUDIES setting for "+
				   device+" is "+
				   IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")
										   +"/devices/"+device+".cfg",
										   "KEEP_ALIVE_BETWEEN_STUDIES",
										   "true"));

	// default is one batch per device, keeping the connection between studies
	if ("true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")
										   +"/devices/"+device+".cfg",
										   "KEEP_ALIVE_BETWEEN_STUDIES",
										   "true"))) {
		IMEnv.debugLog("ObjectForward BATCH RESOURCE: "+
					   "[Batch.ForwardTo_"+device+"]");
		resources.add("Batch.ForwardTo_" + device);
	} else {
		IMEnv.debugLog("ObjectForward BATCH RESOURCE: "+
					   "[Batch.ForwardTo_"+device+"_"+args.getProperty("study")+"]");
		resources.add("Batch.ForwardTo_" + device+"_"+
					  args.getProperty("study","unknown").replace(".", "_"));
    	}
        
        // queue forward Large objects one by one
        String fileName = args.getProperty("file");
        if( Helper.needsLotsOfMemory(fileName) ) {
        	resources.add("System.MEM");
        }
        
        return resources;
    }
	/**
	 * releases the send process of the current thread
	 * <br>
	 */
	protected boolean batchClose(Properties args, int retry )
	{
		// The null check covers a batch whose batchOpen never created the manager, such as one for
		// a replica peer.
		if(s_sendManager!=null){
			s_sendManager.deleteProcess(Long.toString(Thread.currentThread().getId()));
		}
		return true;
	}
	/**
	 * check does the destination available or not
	 * <br>
	 */
	protected int batchOpen(Properties args, int retry )
	{
		// Returns -1 when no peer is given, 1 when the peer is down or a check or creation step
		// fails, and 0 when the peer can be sent to; replica peers need no send process.
		String peer = getPeer(args);
		if (peer == null ) {
			genLogger.syslog(3, "Peer is null");
			return -1;
		} else if (isPeerDown( peer ) ) {
			return 1;
		}
		try {
			if (ReplicaDeviceList.get().isReplicaDevice(peer)) {
				return 0;
			}
		} catch (DeviceSettingException e) {
			genLogger.syslog(
					3,
					String.format(
							"Checking if '%s' device is a replica failed: %s",
							peer,
							Helper.throwable2String(e)
					)
			);
			return 1;
		}
		if(!checkAndCreateSendMan()){
			genLogger.syslog(3, "Send Manager could not be started");
			return 1;
		}
		// The process is keyed by this thread's id; runCommand and batchClose look it up by the
		// same key, so they reach it only when they run on this thread.
		return s_sendManager.createProcess(
			Long.toString(Thread.currentThread().getId()), 
			peer) ? 0 : 1;

	}

	/**
   * returns with the duplication ID of the event
   */
	public TaskDuplicate getDuplicateID( Properties args ) {
		// Study, file and host form the duplicate id, so tasks that differ only in PbR file, user
		// or flags share one id.
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		String hostid = args.getProperty("hostid");
		return new TaskDuplicate("objectforward_"+study+"_"+file+"_"+hostid,
				0);
	}

}
