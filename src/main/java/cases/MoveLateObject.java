package cases;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;
import com.erad.cloud.pacs.CloudDicomStore;
import com.erad.pacs.intracom.cmds.StartStorescpReg;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.store.RegistrationDBConnector;
import com.erad.pacs.util.WorkingDirectory;
import com.erad.pacs.util.WorkingFile;

import imagemed.dicom.DicomCache;
import imagemed.dicom.DicomParser;
import imagemed.dicom.DicomTags;
import imagemed.imsession.IMEnvBase;
import imagemed.meta.Meta;
import imagemed.meta.MetaContent;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.CreateTaskFile;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.IMProperties;
import imagemed.util.LockSimpleGlobal;
import imagemed.util.ReferenceCounter;
import imagemed.util.RunCommandResult;
import imagemed.util.Syslog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * This script moves a file that arrives late for a study that has been merged/split (and therefore has a
 * 'moveto' meta record) to the result study of the merge/split process.
 * <p>
 * The 'moveto' meta record of the source study must contain the UID (attribute NewStudyUID) of the result study,
 * and the 'movehere_uids' and 'movehere_mod' meta records must exist for the target study.
 * <p>
 * The following actions will be taken:
 * <p><OL>
 * <li> the late object is retrieved from the cloud dicom store into a temporary file
 * <li> copyDicomFiles creates a copy with the UIDs and modifiers of the target study; its output is stored
 *      as the 'storestate_rec' meta record of the target study
 * <li> a task is generated to upload the new file to the target study
 * <li> a task is generated to remove the source instance from the cloud
 * </OL>
 * PbR files containing obsolescence information for the whole study are not moved.
 * <p>
 * The script supports the following command line options:
 * <p><ul>
 * <li><tt>-s</tt> UID of the source study of the late object
 * <li><tt>-f</tt> file name of the late object (for example XA.12345)
 * <li><tt>-m</tt> the 'Storage Mount' of the instance
 * <li><tt>-h</tt> the 'Storage Hash' of the instance
 * <li><tt>-H</tt>, <tt>-i</tt>, <tt>-a</tt> sender device, sender address and sender AE
 * <li><tt>-L</tt> legacy call; no reference counters are released during cleanup
 * </ul>
 *
 * Errors are logged into syslog; the <tt>return(1)</tt> indicates that
 * the script will be re-tried at a later time.
 */


public class MoveLateObject extends IMScript
{

    private static final String STUDY          = "study";
    private static final String FILE           = "file";
    private static final String MOUNT          = "mount";
    private static final String HASH           = "hash";
    private static final String SENDERDEVICE   = "senderDevice";
    private static final String SENDERADDR     = "senderAddr";
    private static final String SENDERAE       = "senderAE";
    private static final String LEGACY         = "legacy";

    private static Syslog       GENLOGGER      = new Syslog(MoveLateObject.class.getSimpleName(), 0, IMEnvBase.getEnv("LOG_FACILITY"));

    private static int          LOCK_TIMEOUT    = 300;

    /**
     * Only records the options; checking that -s and -f are present is left to runCommand.
     */
    @Override
    protected boolean parseArguments(final String[] argv, final Properties prpArgs)
    {
        if(argv == null)
        {
            Helper.DEBUG("MoveLateObject.parseArguments", "argv is null");
            return false;
        }

        boolean             bReturn         = true;

        try
        {
            // In the option string a letter followed by ':' takes an argument; -L is a bare flag.
            GetOpt                          go              = new GetOpt(argv, "Lf:s:m:h:H:i:a:");
            String                          opt             = null;

            while (null != (opt = go.getNextOption()))
            {
                if ("s".equals(opt))
                {
                    prpArgs.setProperty(STUDY, go.getArgument());
                }
                else if ("f".equals(opt))
                {
                    prpArgs.setProperty(FILE, go.getArgument());
                }
                else if ("m".equals(opt))
                {
                    prpArgs.setProperty(MOUNT, go.getArgument());
                }
                else if ("h".equals(opt))
                {
                    prpArgs.setProperty(HASH, go.getArgument());
                }
                else if ("H".equals(opt))
                {
                    prpArgs.setProperty(SENDERDEVICE, go.getArgument());
                }
                else if ("i".equals(opt))
                {
                    prpArgs.setProperty(SENDERADDR, go.getArgument());
                }
                else if ("a".equals(opt))
                {
                    prpArgs.setProperty(SENDERAE, go.getArgument());
                }
                else if ("L".equals(opt))
                {
                    prpArgs.setProperty(LEGACY, "true");
                }
                else
                {
                    Helper.DEBUG("MoveLateObject.parseArguments", "unrecognized option " + opt);
                    // An unknown option fails the parse, but the loop continues so every bad
                    // option is logged.
                    bReturn = false;
                }
            }

            if (0 != go.getError())
            {
                Helper.DEBUG("MoveLateObject.parseArguments", "parseArgument error");
                bReturn = false;
            }
        }
        catch(Throwable th)
        {
            Helper.DEBUG("MoveLateObject.parseArguments", "parseArgument exception: " + th.toString());
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Moves source onto target so readers never see a half-written target.
     */
    void moveUidsFile(Path source, Path target) throws IOException
    {
        try
        {
            // Great, an atomic move
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException e)
        {
            // atomic move not supported, go through a temporary file next to the target
            final Path temp = target.resolveSibling("tempUids.movelateobjects." + Thread.currentThread().getId());
            try (WorkingFile wUidFile = new WorkingFile(temp))
            {
                Files.move(source, temp);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        }
    }


    @Override
    protected int runCommand(final Properties prpArgs, final int retry, IMScriptContext context)
    {
        // get args
        final String            sourceStudy = prpArgs.getProperty(STUDY);
        // Missing parameters return 0, not 1, because a retry with the same arguments could not
        // succeed.
        if(sourceStudy == null || sourceStudy.isEmpty()) { GENLOGGER.syslog(3, "Error in parameters: Study missing"); return 0; }
        final String            sourceFile  = prpArgs.getProperty(FILE);
        if(sourceFile == null || sourceFile.isEmpty())   { GENLOGGER.syslog(3, "Error in parameters: File missing");  return 0; }

        String                  sourceMount = prpArgs.getProperty(MOUNT);
        if(sourceMount != null && sourceMount.isEmpty())
        {
            sourceMount = null; // make sure that empty & not specified are the same thing
        }

        // load moveto info
        final MetaContent sourceMetaContent = Meta.getMetaDoc(sourceStudy, "moveto");

        if (!sourceMetaContent.getStatus().exists())
        {
            GENLOGGER.syslog(3, "'moveto' record does not exist for source study " + sourceStudy);
            return 0;
        }

        final IMProperties prpMoveTo = new IMProperties();
        if(!prpMoveTo.recReadFromString(sourceMetaContent.getContent()))
        {
            GENLOGGER.syslog(3, "moveto record for study: '" + sourceStudy + "' does not exist or could not be loaded [" + sourceFile + "]");
            return 0;
        }

        // destination study
        final String targetStudy = prpMoveTo.getProperty("NewStudyUID");
        // A 'moveto' record without NewStudyUID is treated as transient and retried, unlike a
        // missing or unreadable record, which ends the run.
        if(targetStudy == null || targetStudy.isEmpty())
        {
            GENLOGGER.syslog(6, "moveto info for study: '" + sourceStudy + "' content is not valid : missing attribute NewStudyUID - retry [" + sourceFile + "]");
            return 1;
        }

        MetaContent      targetMetaContent = Meta.getMetaDoc(targetStudy, "");
        if (!targetMetaContent.getStatus().exists())
	{
	    GENLOGGER.syslog(3, "meta or tempMeta resource does not exists for target study " + targetStudy);
        }

	boolean  targetStudyExists = false;
    	CloudDicomStore dicomStore = null;
    	String     targetDicomStorePath = null;
    	String sopInstance = null;
    	String seriesInstance = null;

        // TMP is checked before any cloud access because the late object is retrieved into this
        // directory.
        final String sourceStudyDir = IMEnvBase.getEnv("TMP");
        if (sourceStudyDir == null || sourceStudyDir.isEmpty())
        {
            GENLOGGER.syslog(3, "Environment variable 'TMP' is not set or is empty");
            return 1;
        }

        try	
	{
	    // Initialize Compute Cloud access
	    CloudAccess cloud = new CloudAccess();

	    // Both the store and the store path come from the source study; the path is handed to the
	    // cleanup task, and the target study is looked up in this same store.
	    dicomStore = cloud.getDicomStoreForStudy(sourceStudy);
	    targetDicomStorePath = cloud.getStorePathFromMeta(sourceStudy);
	    // The SOP instance UID is the part after the first dot of the file name, e.g. "XA.12345"
	    // gives index 2 and "12345"; a name without a dot gives index -1 and the whole name.
	    int sop = sourceFile.indexOf('.');
	    sopInstance = sourceFile.substring(sop+1);
	    seriesInstance = CloudDicomHelper.getObjectSeriesUID(dicomStore, sourceStudy, sopInstance);

	    targetStudyExists = dicomStore.checkStudyExist(targetStudy);

        }
	catch (Throwable th)
	{
            GENLOGGER.syslog(3, "Error creating GCP connection" + Helper.throwable2String(th));
            // some other error, abort and try to re-try.
            return 1;
        }
	
	// Any value still null here means the cloud lookup came back incomplete; the run is retried
	// rather than continued with partial data.
	if ( dicomStore == null || targetDicomStorePath == null || sopInstance == null || seriesInstance == null )
	{
            GENLOGGER.syslog(3, "Required attributes failed to initialize Dicom store: " + dicomStore
			    + ", Dicom Store Path: " + targetDicomStorePath
			    + ", SOPInstanceUID: " + sopInstance
			    + ", SeriesInstanceUID: " + seriesInstance
			    + " for the study file" + sourceStudy + "/" + sourceFile);
	    return 1;
	}

	// A target that is missing from the store is still accepted when it has its own 'moveto' or
	// 'resend' record; without either, the run ends with 0 because retrying cannot bring the study
	// back.
	if ( !targetStudyExists )
	{
             MetaContent       movetoContent = Meta.getMetaDoc(targetStudy, "moveto");
             MetaContent       resendContent = Meta.getMetaDoc(targetStudy, "resend");
             if (movetoContent.getStatus().exists())
             {
                  GENLOGGER.syslog(6, "Study " + targetStudy + " could not be located in repository, but has a 'moveto' file - continue");
             }
             else
             {
                  if (resendContent.getStatus().exists())
                  {
                    GENLOGGER.syslog(6, "Study " + targetStudy + " could not be located in repository, but has a 'resend' file - continue");
                  }
                  else
                  {
                     // the target study cannot be located and has neither a moveto nor a resend record
                     GENLOGGER.syslog(3, "Study " + targetStudy + " could not be located in repository and has no 'moveto' file, probably gone - fail [" + sourceFile + "]");
                     return 0;
                  }
             }
        }

        // create a local copy of the sop instance object
	Path sourceFilePath = null;
        final Path sourceTempDir = Paths.get(sourceStudyDir); 
	Helper.DEBUG("MoveLateObject","sourceTempDir: "+sourceTempDir);
        try
        {
            // get file path for cloud source object
	    sourceFilePath = sourceTempDir.resolve(sourceFile);
            // The retrieved instance is written under its own file name directly in TMP,
            // truncating an existing file of that name.
            try (FileOutputStream fos = new FileOutputStream(sourceFilePath.toString()))
            {
	        dicomStore.retrieveInstance(sourceStudy, seriesInstance, sopInstance, fos);
            }
	}
        catch(Throwable th)
        {
            // log
            GENLOGGER.syslog(3, "MoveLateObject: File cannot be retrieved/opened " + sourceStudy + "/" + sourceFile + ":" + Helper.throwable2String(th));
            return 1;
        }

        // Guards against a retrieval that completed without leaving a regular file; this ends the
        // run with 0.
        if(!Files.isRegularFile(sourceFilePath))
        {
            GENLOGGER.syslog(3, "Late object '" + sourceFilePath.toString() + "' does not exist");
            return 0;
        }

        // The thread id keeps parallel runs in one process from sharing a work directory for the
        // same target study.
        final Path workDir = sourceTempDir.resolve("moveto." + targetStudy + ".workdir" + Thread.currentThread().getId());

        try
        {
            try (WorkingDirectory wdir = new WorkingDirectory(workDir))  // if dir exists -> retry
            {
                // write the filelist and the uids/modifier files of the target study, then execute the
                // copyDicomFiles script to create the copy of the instance for the target study in the workdir


                try(RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
                    // Serializes all runs that move into the same target study while they read
                    // movehere_uids/movehere_mod and write storestate_rec; LOCK_TIMEOUT bounds the
                    // wait, and a lock failure lands in the catch below as a retry.
                    try (LockSimpleGlobal lock = new LockSimpleGlobal(rdbc, "moveto_" + targetStudy, "MoveLateObject", LOCK_TIMEOUT)) {

                        // retrieve uids and modifiers list for current target to a local file
                        final MetaContent uidContent = Meta.getMetaDoc(targetStudy, "movehere_uids");
                        final MetaContent modContent = Meta.getMetaDoc(targetStudy, "movehere_mod");

                        if (!uidContent.getStatus().exists()) {
                            GENLOGGER.syslog(3, "'movehere_uids' does not exist [" + sourceFile + "]");
                            return 0;
                        }
                        if (!modContent.getStatus().exists()) {
                            GENLOGGER.syslog(3, "'movehere_mod' does not exist [" + sourceFile + "]");
                            return 0;
                        }

                        final Path fileList = workDir.resolve("filelist");
                        try (WorkingFile wfile = new WorkingFile(fileList)) {
                            Helper.writeTextFile(fileList.toString(), sourceFilePath.toString()+"\n");

                            final String tmpDir = IMEnvBase.getEnv("TMP");
                            if (tmpDir == null || tmpDir.isEmpty()) {
                                throw new IllegalStateException("Environment variable 'TMP' is not set or is empty");
                            }
                            // Both temp files are named only after the target study, so concurrent
                            // runs for the same target would share them; the "moveto_" lock around
                            // this block keeps them from overwriting each other.
                            final String uidTempFilePath = tmpDir + "/movehere.uids-" + targetStudy;
                            final String modTempFilePath = tmpDir + "/movehere.mod-" + targetStudy;

                            // movehere_mod is stored base64-encoded and written back as raw bytes,
                            // while movehere_uids is written as text with a trailing newline.
                            byte[] decodedBytes = Base64.getDecoder().decode(modContent.getContent());

                            Helper.writeTextFile(uidTempFilePath, uidContent.getContent()+"\n");
                            Files.write(Paths.get(modTempFilePath), decodedBytes);

                            final String[] copyDicomFiles = {IMEnvBase.getEnv("UTILS_HOME") + "/bin/copyDicomFiles",
                                    "-d", workDir.toString(), "-f", fileList.toString(),
                                    "-l", uidTempFilePath,
                                    "-m", modTempFilePath};
                            // The copy of the instance lands in workDir, and the command's
                            // standard output becomes the storestate_rec content below.
                            final RunCommandResult resCopy = Helper.runCommandEx(copyDicomFiles, null);
                            if (resCopy.getExitCode() != 0) {
                                // something went wrong
                                // some other error, abort and try to re-try.
                                GENLOGGER.syslog(3,
                                        "Executing cmd " + Arrays.toString(copyDicomFiles) + " exited with error code " + resCopy.getExitCode() + "; [" + resCopy.getError() + "]");
                                // reliably clean up if there is still content in it
                                Helper.writeTextFile(uidTempFilePath, null);
                                Helper.writeTextFile(modTempFilePath, null);
                                return 1;
                            }

                            // all good
                            // reliably clean up if there is still content in it
                            Helper.writeTextFile(uidTempFilePath, null);
                            Helper.writeTextFile(modTempFilePath, null);

                            // push the new uids down
                            final Path wdirUidList = workDir.resolve("uidlist");
                            try {
                                Helper.writeTextFile(wdirUidList.toString(), resCopy.getOutput());

                                // Create "storestate_rec"

                                final String wdirContent = Files.readString(wdirUidList, StandardCharsets.UTF_8);
                                Meta.putMetaDoc(targetStudy, "storestate_rec", false, wdirContent);
                                moveUidsFile(wdirUidList, Paths.get(Meta.getMeta(rdbc.nativeDB(), targetStudy, false).getLocation(), "movehere_uids"));

                            } catch(IOException e) {
                                // some other error, abort and try to re-try.
                                GENLOGGER.syslog(3, "Moving '" + wdirUidList.toString() + "' to 'movehere_uids' failed: " + e.toString());
                                return 1;
                            }
                        } catch (IOException e) {
                            // some other error, abort and try to re-try.
                            GENLOGGER.syslog(3, "Deleting '" + fileList.toString() + "' failed: " + e.toString());
                            return 1;
                        }
                    }
                    // lock is auto-released at this point
                } catch(Exception e) {// typically a lock exception, try again later
                    GENLOGGER.syslog(3, "Exception while updating " + sourceFilePath + " for moving to " + targetStudy + ": " + Helper.throwable2String(e));
                    return 1;
                }

                Path targetFile = null;
                // get the file that was created in the work directory by the copyDicomFiles script
                try (Stream<Path> workFiles = Files.list(workDir)) {
                    // The filelist is gone and the uidlist was moved to 'movehere_uids' by now, so the
                    // copy is the only entry in the work directory; an empty directory makes get()
                    // throw NoSuchElementException, which is handled as a retry.
                    targetFile = workFiles.findFirst().get();
                } catch(Exception e) {
                    GENLOGGER.syslog(3, "New file was not found: " + e.toString());
                    return 1;
                }

                // Only files named "PbR." are inspected; every other late object is always moved.
                if (sourceFile.startsWith("PbR.")) {
                    // PbR files containing obsolescence information for the study are not moved to the new study

                    try {
                        final DicomParser parser = DicomCache.parseDicomObject(targetFile.toString());
                        if (parser != null) {
                            // Reads the element whose value "STUDY" marks study-wide obsolescence
                            // information; such a file is dropped rather than moved, and the
                            // finally block still deletes the retrieved copy.
                            final String value = parser.getDataset().getElementValue(DicomTags.PBObsolescenceInfo);
                            if ("STUDY".equals(value)) {
                                GENLOGGER.syslog(6, sourceFile + " contains obsolescence information for " + sourceStudy + " - do not move to the new study");
                                return 0;
                            }
                        }
                    }
                    catch(Throwable th)
                    {
                        // A parse failure is only logged, and the file then continues to the
                        // upload like any other.
                        GENLOGGER.syslog(3, "Exception while parsing " + targetFile + ": " + Helper.throwable2String(th));
                    }
                }
		
		try
		{
		    // Path and study UID are quoted so the task command line stays one argument each.
		    String args = "cases.UploadInstanceToCloud -f \""+ targetFile.toString() + "\" -s \"" + targetStudy + "\"";
		    CreateTaskFile.createTask("UPLOAD_STUDY", args, TaskType.JavaClass);
		}
		catch (Exception e)
		{
		    GENLOGGER.syslog(3, "Exception caught while uploading " + targetStudy + "/" + targetFile + ": " + Helper.throwable2String(e));
		    return 1;
		}

		// The upload task is queued before this removal task, so a failure queuing the upload
		// returns before any removal is requested and the source instance stays in the cloud for
		// the retry.
		try {
		    // create the task removing the source instance from the cloud store
		    final StringBuilder                         taskCmd         = new StringBuilder(256);

			taskCmd.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
			taskCmd.append(".CleanupInstanceFromCloud");
			taskCmd.append(" -o \"").append(sopInstance).append("\"");
			taskCmd.append(" -s \"").append(sourceStudy).append("\"");
			taskCmd.append(" -e \"").append(seriesInstance).append("\"");
			taskCmd.append(" -g \"").append(targetDicomStorePath).append("\"");
			context.createChildTask("REMOVE_OBJECT", taskCmd.toString());
		}
		catch (Exception e)
		{
			GENLOGGER.syslog(3, "OnObjectFileReleased : Creating CleanupInstanceFromCloud task failed for " + sourceStudy + "/" + sourceFile + ": " + Helper.throwable2String (e));
			return 1;
		}

            }
        }
        catch (FileAlreadyExistsException e) {
            GENLOGGER.syslog(3, "Working directory '" + workDir.toString() + "' already exists - retry [" + sourceFile + "]");
            return 1;
        }
        catch (IOException e) {
            GENLOGGER.syslog(3, "Working directory '" + workDir.toString() + "' could not be created - retry [" + sourceFile + "]");
            return 1;
        }
	finally {
		try {
			Files.deleteIfExists(sourceFilePath); 
		} catch (IOException e) {
			GENLOGGER.syslog(3, "Could not delete file at " + sourceFilePath.toString());
		}
	}

        return 0;
    }

    @Override
    protected void cleanup(final Properties args)
    {
        // remove the reference holders; legacy calls to this job have none
        final String legacy = args.getProperty(LEGACY);
        // Legacy calls were never given reference holders, so there is nothing to release.
        if ("true".equals(legacy)) return;

        // get args
        final String            study       = args.getProperty(STUDY);
        // Without study and file the reference id cannot be computed, so nothing is released.
        if(study == null || study.isEmpty())     return;
        final String            file        = args.getProperty(FILE);
        if(file == null || file.isEmpty())       return;

        // Uses the raw mount and hash properties, which may be absent.
        final String            storeRefcountId = StartStorescpReg.calcStoreRefcountId(args.getProperty(MOUNT), args.getProperty(HASH), study, file);

        try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()){
            // Releases both holders taken for this job: the received store entry and the study
            // directory.
            ReferenceCounter.removeReference(rdbc.nativeDB(), "STORESCPREG", storeRefcountId, "move_late_object");
            ReferenceCounter.removeReference(rdbc.nativeDB(), "STUDYDIR", study, "move_late_object");
        }
    }

    /**
     * Since we are copying files, we claim the disk resource.
     */
    @Override
    protected List<String> getResources(final Properties args)
    {
        ArrayList<String>       resources   = new ArrayList<String>();

        // The retrieval and the copy both write to disk, so the job claims the disk resource.
        resources.add("System.DISK");

        return resources;
    }

    @Override
    protected String getDisplayName(final Properties args)
    {
        return "Moves a late object received for a merged/split study to the result study";
    }

    @Override
    protected String getProperty(String property, final Properties args)
    {
        // For "1PST" the source study UID is returned, or "Unknown study" when -s was not given.
        if("1PST".equals(property))
        {
            return args.getProperty(STUDY, "Unknown study");
        }

        return super.getProperty(property, args);
    }
}
