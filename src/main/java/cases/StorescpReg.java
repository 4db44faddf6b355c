/*
 * Pre-registers one DICOM object that was stored into a cloud DICOM store for a study, as a task
 * script, and then hands it on to registration and follow-up child tasks. parseArguments turns the
 * command line into Properties, and runCommand, cleanup and the display methods all read those
 * Properties back. runCommand works out the object's real file prefix and its sender from the
 * store and the config database. It then checks whether the study is moving to another hub or has
 * been nuked, updates the study's StoreState ownership, compares the object with any copy already
 * in the study's TMP directory, and adjusts reference counts. Finally it queues dcreg, commitment,
 * autoretrieve, autoforward and webservice notification tasks. cleanup runs afterwards to delete
 * the TMP copy and drop the references this task held.
 */
package cases;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomHelper;
import com.erad.cloud.pacs.CloudDicomStore;
import com.erad.pacs.connector.Connector;
import com.erad.pacs.intracom.cmds.StartStorescpReg;
import com.erad.pacs.modules.gwt.descriptors.devices.DicomService;
import com.erad.pacs.modules.gwt.descriptors.devices.WebserviceDevice;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.modules.gwt.exception.UserlandException;
import com.erad.pacs.product.ServerRole;
import com.erad.pacs.services.settings.client.interfaces.SettingsFacade;
import com.erad.pacs.services.usermanager.client.Session;
import com.erad.pacs.store.ActiveStudyMgr;
import com.erad.pacs.store.ConfigDB;
import com.erad.pacs.store.ObjectDB;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.dicom.DicomCache;
import imagemed.dicom.DicomConstants;
import imagemed.dicom.DicomElement;
import imagemed.dicom.DicomFile;
import imagemed.dicom.DicomItem;
import imagemed.dicom.DicomParser;
import imagemed.dicom.DicomSequence;
import imagemed.dicom.DicomTag;
import imagemed.dicom.DicomTags;
import imagemed.dicom.RegisterDicomFile;
import imagemed.dicom.diff.DcmCompareResult;
import imagemed.dicom.diff.DcmReader;
import imagemed.dotcom.DotcomConfig;
import imagemed.dotcom.DotcomDevice;
import imagemed.dotcom.StudyAttributes;
import imagemed.dotcom.multihub.MHInfo;
import imagemed.dotcom.multihub.MHNotifyTargetTask;
import imagemed.dotcom.multihub.MHUtils;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.jsputil.PriorToolbox;
import imagemed.jsputil.StudyToolbox;
import imagemed.meta.Meta;
import imagemed.meta.MetaContent;
import imagemed.meta.Status;
import imagemed.repohandler.Repository;
import imagemed.repohandler.StudyRepositoryWrapper;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.Taskd;
import imagemed.util.BenchTimer;
import imagemed.util.CommitmentChecker;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.IMProperties;
import imagemed.util.ObsolescenceInfo;
import imagemed.util.ReferenceCounter;
import imagemed.util.StoreState;
import imagemed.util.Syslog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorescpReg extends IMScript {
    /**
     * Copied into a local at the start of runCommand; when true, runCommand logs extra DEBUG lines
     * and reloads the StoreState before each owner trace.
     */
    private static boolean SHOULDDEBUG = false;

    /**
     * Flag options are stored as this exact string and compared with equals, except HASPIXELS,
     * which runCommand compares ignoring case.
     */
    private static final String TRUE = "true";

    /**
     * Keys under which parseArguments stores option values in the task Properties; runCommand,
     * cleanup, toPrintString, getDeviceResource and startMoveLateObjects read them back under the
     * same keys.
     */
    private static final String STUDY = "study";

    private static final String FILE = "file";

    private static final String SENDERDEVICE = "senderDevice";

    private static final String SENDERADDR = "senderAddr";

    private static final String SENDERAE = "senderAE";

    private static final String STUDYDATE = "studyDate";

    private static final String ISDIRECT = "isDirect";

    private static final String DOUBLECHECK = "doublecheck";

    private static final String ISFROMOBSOLETE = "isFromObsolete";
    private static final String HASPIXELS = "hasPixels";

    private static final String DONTCLEANUP = "dontcleanup";

    private static final String ISLEGACYOPT = "legacyoptions";

    /**
     * Holds NONE, FULL or DATABASE; parseArguments sets NONE before reading any option, so a
     * command without -r, -e or -x is a normal receive.
     */
    private static final String REINDEX = "reindex";

    /**
     * NONE selects the receive path, which compares the object with the studyDir copy and sends a
     * normal commitment. DATABASE (-e or -x) skips autoretrieve and autoforward. FULL (-r) skips
     * the comparison but keeps autoforward.
     */
    private static final String NONE = "NONE";

    private static final String FULL = "FULL";

    private static final String DATABASE = "DATABASE";

    /**
     * Set only by -x, together with DATABASE; runCommand then passes the
     * DELTA_DCREG_CHECKINTEGRITY delta to dcreg instead of the PbR delta.
     */
    private static final String DCFIXALL = "DcFixall";

    private static final String MOUNT = "mount";

    private static final String HASH = "hash";

    private static final String EDIT_CHANGES = "editChanges";

    /**
     * Passed through unchanged to RegisterDicomFile.startDcreg as its wormhole flag.
     */
    private static final String WORMHOLE = "wormhole";

    /**
     * The -g store path; it is the dicomStorePath for every cloud store lookup, parse and
     * existence check in this task, and it is passed on to autoforward and dcreg.
     */
    private static final String GCPSTOREPATH = "gcpStorePath";

    /**
     * Shared logger for the whole class; the code logs failures at level 3, decisions such as
     * dropping or moving an object at level 6, and tracing at level 7.
     */
    private static Syslog GENLOGGER = new Syslog("StorescpReg", 0,
            IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Package prefix that task commands built here put before class names such as DcAutoForward
     * and MoveLateObject.
     */
    private static final String CASES;

    public static final String STARTAUTORETRIEVE = "startAutoRetrieve";

    static {
        String cases = IMEnvBase.getEnv("CASES_HOME");
        // Keeps only the last path segment of CASES_HOME; for example "/srv/app/cases" gives
        // "cases", and a value with no slash is used whole.
        int pos = cases.lastIndexOf('/');
        if (pos != -1) {
            cases = cases.substring(pos + 1);
        }
        CASES = cases;
    }

    /**
     * Simple class to hold information about the DICOM file being processed.
     */
    static class DcmFile {
        /**
         * Name such as "PbR.<uid>": the text before the first dot is the object type prefix and
         * the rest is the SOP instance UID that getTempPath asks the store for.
         */
        String fileName;

        /**
         * Created on the first getParser call, which parses the object from the store at
         * dicomStorePath.
         */
        DicomParser parser;

        /**
         * Fixed at construction, so runCommand builds this object only after it has rewritten a
         * "GCP." prefix into the real one.
         */
        boolean pbr;

        /**
         * Built on the first getDicomFile call from whatever getParser returns.
         */
        DicomFile dicomFile;

        String study;

        /**
         * The -g store path; handed to the parser and to CloudAccess so that every read uses the
         * same store.
         */
        String dicomStorePath;

        DcmFile(String fileName, String study, String dicomStorePath) {
            this.fileName = fileName;
            this.study = study;
            this.dicomStorePath = dicomStorePath;
            this.parser = null;
            this.pbr = fileName.startsWith("PbR.");
        }

        boolean isPbR() {
            return pbr;
        }

        /**
         * Returns null when construction or parsing throws, or when parse reports failure; isNuked
         * and isStudyMoving check for null before reading the dataset.
         */
        DicomParser getParser() {
            if (parser == null) {
                try {
                    parser = new DicomParser(study, fileName);
                    parser.setdicomStorePath(dicomStorePath);
                    if (!parser.parse(false, "")) {
                        return null;
                    }
                } catch (Exception ex) {
                    return null;
                }
            }
            return parser;
        }

        String getFileName() {
            return fileName;
        }

        /**
         * A local copy of the object, fetched from the store at dicomStorePath into TMP when there is
         * none; "" when it can't be fetched. cleanup removes it.
         */
        String getTempPath() {
            // The TMP copy is named study + "_" + fileName; for example study "1.2" and file
            // "CT.3.4" give TMP/1.2_CT.3.4. cleanup deletes the same name through tempFile.
            File temp = tempFile(study, fileName);
            if (!temp.exists()) {
                // Takes the instance UID after the first dot, so "CT.3.4.5" asks for "3.4.5"; a
                // name with no dot is used whole.
                String uid = fileName.substring(fileName.indexOf('.') + 1);
                try (FileOutputStream fos = new FileOutputStream(temp)) {
                    CloudDicomStore store = new CloudAccess().getDicomStoreForStudy(study, dicomStorePath);
                    // The series UID is looked up first because retrieveInstance needs study,
                    // series and instance UIDs together.
                    store.retrieveInstance(study, CloudDicomHelper.getObjectSeriesUID(store, study, uid), uid, fos);
                } catch (Exception e) {
                    // Deletes the partly written file so that a later call fetches again instead
                    // of taking a truncated file as an existing copy.
                    temp.delete();
                    GENLOGGER.syslog(3, "Fetching " + study + "/" + fileName + " failed: " + e.getMessage());
                    return "";
                }
            }
            return temp.getPath();
        }

        static File tempFile(String study, String fileName) {
            return new File(IMEnvBase.getEnv("TMP"), study + "_" + fileName);
        }

        /**
         * Answers through exists(), that is whether the study exists in the store at
         * dicomStorePath; it does not look at the TMP file.
         */
        boolean tempExists() {
            return exists();
        }

        DicomFile getDicomFile() {
            if (null == dicomFile) {
                dicomFile = DicomFile.createDicomFile(getParser());
            }
            return dicomFile;
        }

        /**
         * Asks StudyToolbox whether the study is present in the store at dicomStorePath;
         * runCommand uses it to tell a vanished object from a parse failure.
         */
        boolean exists() {
            return StudyToolbox.checkStudyExists(study, dicomStorePath);
        }
    }

    /**
     * OLDER means the received object's edit date/time is earlier than the stored copy's. NOCHANGE
     * means it is not older and, when items were checked, its edit items match. EDITCHANGE means
     * the edit items differ.
     */
    enum CompareResult {
        OLDER, NOCHANGE, EDITCHANGE
    }

    /**
     * Registers the numeric child IDs for the task names this script passes to createChildTask;
     * runCommand calls it before it creates any child task.
     */
    static void setChildIDs(IMScriptContext context) {
        context.setChildID("DCREG", 1);
        context.setChildID("AUTO_FORWARD", 2);
        context.setChildID("AUTO_RETRIEVE", 3);
        context.setChildID("SET_STUDY_PROPERTY", 4);
        context.setChildID("COMMITMENT_SENDER", 5);
        context.setChildID("STEAL_STUDY_OWNERSHIP", 6);
        context.setChildID("MOVE_LATE_OBJECT", 7);
        context.setChildID("DCREGIMAGES", 8);
    }

    /**
     * Returns null if the parse fails.
     */
    static DicomParser parseDicomObject(String study, String fileName, String dicomStorePath) {
        try {
            DicomParser parser = new DicomParser(study, fileName);
            parser.setdicomStorePath(dicomStorePath);
            if (parser.parse(false, "")) {
                return parser;
            }
        } catch (Throwable th) {
            GENLOGGER.syslog(3, "Exception while parsing "
                    + fileName + ": " + Helper.throwable2String(th));
        }
        return null;
    }

    /**
     * Returns 0.0 when the element is missing, has no value or is not numeric; for example a value
     * "1234" gives 1234.0 and an absent element gives 0.0. A missing value therefore sorts before
     * any positive one.
     */
    static double getDouble(DicomParser obj, int group, int element) {
        double v = 0.0;
        try {
            v = Double.parseDouble(obj.getDataset().getElement(group, element)
                    .getValue());
        } catch (Throwable th) {
        }
        return v;
    }

    /**
     * Compares the edit date/time of two objects and, if requested, their
     * edit change items.
     */
    static CompareResult compareObjs(DicomParser recObj, DicomParser curObj,
                                     boolean checkEditChange) {
        // The first value pair is compared before the second, which only breaks ties. For example
        // received (100, 50) against current (100, 70) is OLDER, while (100, 70) against (100, 70)
        // falls through. An object lacking both values reads as (0, 0) and is OLDER than any copy
        // with positive values.
        double recDA = getDouble(recObj, 0xf1f5, 0x1015);
        double recTM = getDouble(recObj, 0xf1f5, 0x1016);
        double curDA = getDouble(curObj, 0xf1f5, 0x1015);
        double curTM = getDouble(curObj, 0xf1f5, 0x1016);
        if (recDA < curDA || (recDA == curDA && recTM < curTM)) {
            return CompareResult.OLDER;
        }

        // Without the edit item check, any object that is not older, including a newer one, counts
        // as NOCHANGE.
        if (!checkEditChange) {
            return CompareResult.NOCHANGE;
        }

        // Only the first item of the EditItems sequence is compared; a missing element, a
        // non-sequence element or an empty item list leaves the item null through the swallowed
        // exception.
        DicomItem recItem = null;
        DicomItem curItem = null;
        try {
            recItem = ((DicomSequence) recObj.getDataset()
                    .getElement(DicomTags.EditItems)).getItems().firstElement();
        } catch (Throwable th) {
        }
        try {
            curItem = ((DicomSequence) curObj.getDataset()
                    .getElement(DicomTags.EditItems)).getItems().firstElement();
        } catch (Throwable th) {
        }
        // No edit items on either side gives NOCHANGE, and edit items on exactly one side gives
        // EDITCHANGE.
        if (recItem == null) {
            return (curItem == null) ? CompareResult.NOCHANGE
                    : CompareResult.EDITCHANGE;
        } else if (curItem == null) {
            return CompareResult.EDITCHANGE;
        }

        Iterator<DicomElement> recIter = recItem.iterator();
        Iterator<DicomElement> curIter = curItem.iterator();
        // Walks both items in step. A pair differs if DicomElement.equals fails, if the VRs
        // differ, or if the values differ, where two null values count as equal.
        while (recIter.hasNext() && curIter.hasNext()) {
            DicomElement recElem = recIter.next();
            DicomElement curElem = curIter.next();
            if (!recElem.equals(curElem)) {
                return CompareResult.EDITCHANGE;
            }
            if (!recElem.getVR().equals(curElem.getVR())) {
                return CompareResult.EDITCHANGE;
            }
            String recV = recElem.getValue();
            String curV = curElem.getValue();
            // This flags a pair when the received value is null but the current one is not, or
            // when the received value is set and unequal; for example "A" against null flags, and
            // null against null does not.
            if ((recV == null || !recV.equals(curV)) && !(recV == null && curV == null)) {
                return CompareResult.EDITCHANGE;
            }
        }
        // After the shorter item runs out, any element left on one side means the items differ in
        // length and gives EDITCHANGE.
        return recIter.hasNext() == curIter.hasNext() ? CompareResult.NOCHANGE
                : CompareResult.EDITCHANGE;
    }

    /**
     * True only when the first EditItems item exists and holds at least one element. runCommand
     * uses it for a PbR that has no studyDir copy to compare against.
     */
    static boolean hasEditChanges(DicomParser pbrObj) {
        DicomItem editItem = null;
        try {
            editItem = ((DicomSequence) pbrObj.getDataset()
                    .getElement(DicomTags.EditItems)).getItems().firstElement();
        } catch (Throwable th) {
        }
        return editItem != null && !editItem.isEmpty();
    }

    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        // A null argv fails parsing outright, before REINDEX gets its default.
        if (argv == null) {
            Helper.DEBUG("StorescpReg.parseArguments", "argv is null");
            return false;
        }

        boolean bReturn = true;

        // The default is written before the loop so that the reindex options below can override
        // it; the last of -r, -e and -x given wins. DCFIXALL, once set by -x, stays set even if a
        // later -r changes the mode.
        prpArgs.setProperty(REINDEX, NONE);

        try {
            // Letters followed by a colon take an argument; the others are bare flags stored as
            // TRUE. For example "-s S -f F -e" stores study S, file F and REINDEX DATABASE.
            GetOpt go = new GetOpt(argv, "nleErxdcpof:s:i:a:D:H:m:Wh:g:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty(STUDY, go.getArgument());
                } else if ("f".equals(opt)) {
                    prpArgs.setProperty(FILE, go.getArgument());
                } else if ("H".equals(opt)) {
                    prpArgs.setProperty(SENDERDEVICE, go.getArgument());
                } else if ("i".equals(opt)) {
                    prpArgs.setProperty(SENDERADDR, go.getArgument());
                } else if ("a".equals(opt)) {
                    prpArgs.setProperty(SENDERAE, go.getArgument());
                } else if ("D".equals(opt)) {
                    prpArgs.setProperty(STUDYDATE, go.getArgument());

                } else if ("r".equals(opt)) {
                    prpArgs.setProperty(REINDEX, FULL);
                } else if ("x".equals(opt)) {
                    prpArgs.setProperty(REINDEX, DATABASE);
                    prpArgs.setProperty(DCFIXALL, TRUE);
                } else if ("e".equals(opt)) {
                    prpArgs.setProperty(REINDEX, DATABASE);
                } else if ("d".equals(opt)) {
                    prpArgs.setProperty(ISDIRECT, TRUE);
                } else if ("c".equals(opt)) {
                    prpArgs.setProperty(DOUBLECHECK, TRUE);
                } else if ("o".equals(opt)) {
                    prpArgs.setProperty(ISFROMOBSOLETE, TRUE);
                } else if ("p".equals(opt)) {
                    prpArgs.setProperty(HASPIXELS, TRUE);
                } else if ("n".equals(opt)) {
                    prpArgs.setProperty(DONTCLEANUP, TRUE);
                } else if ("l".equals(opt)) {
                    prpArgs.setProperty(ISLEGACYOPT, TRUE);
                } else if ("m".equals(opt)) {
                    prpArgs.setProperty(MOUNT, go.getArgument());
                } else if ("h".equals(opt)) {
                    prpArgs.setProperty(HASH, go.getArgument());
                } else if ("E".equals(opt)) {
                    prpArgs.setProperty(EDIT_CHANGES, TRUE);
                } else if ("W".equals(opt)) {
                    prpArgs.setProperty(WORMHOLE, TRUE);
                } else if ("g".equals(opt)) {
                    prpArgs.setProperty(GCPSTOREPATH, go.getArgument());
                } else {
                    bReturn = false;
                }
            }
            // A non-zero GetOpt error also fails parsing, even when every option seen was handled.
            if (0 != go.getError()) {
                bReturn = false;
            }
        } catch (Throwable th) {
            Helper.DEBUG("StorescpReg.parseArguments Exception "
                    + Helper.throwable2String(th));
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Moves ownership of the study away from a child or parent sender that is not yet the recorded
     * owner. The sender is first added as a staged device if needed, then a SetStudyPrp
     * passownership child task is queued. With checkNeither true, a sender that is already staged
     * is left alone. runCommand passes true for a newer object and false for a dropped one. The
     * method returns 0 on every path, and StoreState errors reach the caller as IMException.
     */
    private int fixSimilarOwnership(RegistrationDBConnector rdbc, IMScriptContext context,
                                    String study, String device, String senderType,
                                    boolean checkNeither, boolean ss_studyOwner, StoreState storeState)
            throws IMException, SQLException {
        GENLOGGER.syslog(7, "fixSimilarOwnership " + study + " " + device + " " + senderType);
        // No sender device, a sender type other than P or C, or a sender that already owns the
        // study leaves everything unchanged.
        if (!isValSet(device)) {
            return 0;
        }

        if (!(senderType.equals("P") || senderType.equals("C"))) {
            return 0;
        }

        if (device.equals(storeState.getAttribute("OwnerDevice"))) {
            return 0;
        }

        boolean isStaged = storeState.getStagedDevices().contains(device);
        if (isStaged && checkNeither) {
            return 0;
        }

        if (!isStaged) {
            GENLOGGER
                    .syslog(6, "fixSimilarOwnership adds " + device
                            + " to Staged [" + study + "]");
            Vector<String> vector = new Vector<>();
            vector.add("--setstaged");
            vector.add(device);
            // Mode 1 is the mode this class sets before every follow-up modify of an already
            // loaded StoreState; only the first modify in runCommand uses mode 0.
            storeState.setMode(1);
            storeState.modify(rdbc.nativeDB(), vector);
            // When the device is not the one getNextToStudyTop names for this server, the code
            // adds a child_<device> STUDYDIR reference and pushes the study attributes to that
            // device.
            if (!device.equals(storeState.getNextToStudyTop(DotcomConfig
                    .selfDevice()))) {
                GENLOGGER.syslog(6,
                        "fixSimilarOwnership adds child_" + device
                                + " to study [" + study + "]");
                ReferenceCounter.addReference(rdbc.nativeDB(), "STUDYDIR",
                        study, "child_" + device);
                GENLOGGER.syslog(6,
                        "fixSimilarOwnership synchronizes attributes of study ["
                                + study + "] to " + device);
                StudyAttributes.synchronizeAttributesToDevice(context, study,
                        device, true);
            }
        }

        GENLOGGER.syslog(6, "fixSimilarOwnership removes ownership from " + device
                + " for " + study);
        // Produces, for example, <CASES_HOME as a task path>.SetStudyPrp -s "S" -o passownership
        // -H "dev"; the device is quoted in this command, unlike the removereference command in
        // runCommand.
        String taskCmd = Helper.convertPathForJavaTask(IMEnvBase
                .getEnv("CASES_HOME"))
                + ".SetStudyPrp -s \""
                + study
                + "\" -o passownership -H \""
                + device + "\"";
        context.createChildTask("SET_STUDY_PROPERTY", taskCmd);
        return 0;
    }

    /**
     * True when a moveto meta document exists and is either empty or names a NewStudyUID whose
     * meta, movehere_uids and movehere_mod documents all exist. A document with any of those
     * missing is logged as invalid, and the method returns false, so the object is then handled as
     * if the study were not being moved.
     */
    private boolean hasMoveto(String study) {
        MetaContent metaContent = Meta.getMetaDoc(study, "moveto");
        if (metaContent.getStatus().exists()) {
            if (metaContent.getContent().isEmpty()) {
                return true;
            }

            IMProperties prp = new IMProperties();
            // Parses the document body into properties; NewStudyUID is the only key read here.
            prp.recReadFromString(metaContent.getContent());
            try {
                // Make sure the target study has its metadata in place
                String targetStudy = prp.getProperty("NewStudyUID");
                if ((null == targetStudy) || targetStudy.isEmpty()) {
                    // Throwable is used here only to jump to the single catch below, which logs
                    // the reason and discards the flag.
                    throw new Throwable("Missing NewStudyUID attribute");
                }
                MetaContent targetMetaContent = Meta.getMetaDoc(targetStudy, "");
                if (!targetMetaContent.getStatus().exists()) {
                    throw new Throwable("Missing meta or tempMeta resource for target study " + targetStudy);
                }

                // Make sure the movehere UID and mod info are intact
                MetaContent uidContent = Meta.getMetaDoc(targetStudy, "movehere_uids");
                if (!uidContent.getStatus().exists()) {
                    throw new Throwable("UID info for study: '"
                            + targetStudy + "' does not exist");
                }
                MetaContent modContent = Meta.getMetaDoc(targetStudy, "movehere_mod");
                if (!modContent.getStatus().exists()) {
                    throw new Throwable("Mod info for study: '"
                            + targetStudy + "' does not exist");
                }
            } catch (Throwable th) {
                GENLOGGER.syslog(3,
                        "moveto flag was found for " + study
                                + " but is invalid [" + th.getMessage()
                                + "]; discarding");
                return false;
            }

            GENLOGGER.syslog(6, "moveto flag was found for " + study);
            return true;
        }
        return false;
    }

    /**
     * Queues a MoveLateObject child task that carries this file to the study named by the moveto
     * flag. Before queuing, it adds a STORESCPREG reference and a STUDYDIR reference, both under
     * the name "move_late_object".
     */
    private void startMoveLateObjects(RegistrationDBConnector rdbc, IMScriptContext context,
                                      Properties args) {
        String study = args.getProperty(STUDY);
        String file = args.getProperty(FILE);

        // Built from the same mount, hash, study and file as in cleanup, so both name the same
        // STORESCPREG counter.
        String storeRefcountId = StartStorescpReg.calcStoreRefcountId(
                args.getProperty(MOUNT), args.getProperty(HASH), study,
                file);

        StringBuilder taskCmd = new StringBuilder(256);
        taskCmd.append(CASES).append(".MoveLateObject").append(" -f \"")
                .append(file).append("\" -s \"").append(study).append("\"");

        if (args.containsKey(MOUNT)) {
            taskCmd.append(" -m \"").append(args.getProperty(MOUNT)).append(
                    "\"");
        }
        if (args.containsKey(HASH)) {
            taskCmd.append(" -h \"").append(args.getProperty(HASH)).append(
                    "\"");
        }

        // The sender is passed as a device ID when one was given; otherwise the address and AE are
        // passed, but only when both are present.
        if (args.containsKey(SENDERDEVICE)) {
            taskCmd.append(" -H \"").append(args.get(SENDERDEVICE)).append(
                    "\"");
        } else {
            if (args.containsKey(SENDERADDR) && args.containsKey(SENDERAE)) {
                taskCmd.append(" -i \"").append(args.get(SENDERADDR)).append(
                        "\"");
                taskCmd.append(" -a \"").append(args.get(SENDERAE)).append(
                        "\"");
            }
        }
        ReferenceCounter.addReference(rdbc.nativeDB(), "STORESCPREG",
                storeRefcountId, "move_late_object");
        ReferenceCounter.addReference(rdbc.nativeDB(), "STUDYDIR", study,
                "move_late_object");
        context.createChildTask("MOVE_LATE_OBJECT", taskCmd.toString());
    }

    /**
     * Returns true when the object must not be registered here. With a moveto flag, a study gone
     * from the store counts as nuked, a PbR with study-level obsolescence info counts as not
     * nuked, and any other object is handed to MoveLateObject and counts as nuked. Without the
     * flag, a PbR is checked only while the study is an order. An object that ObsolescenceInfo
     * reports as obsolete has its TMP copy moved to TMP/obsolete/<study> and, if it came from a
     * child, its child is committed.
     */
    private boolean isNuked(RegistrationDBConnector rdbc, IMScriptContext context,
                            Properties args, String study, DcmFile dcmFile,
                            String senderDevice, String senderType, String gcpStorePath)
            throws Exception {
        String TMP = IMEnvBase.getEnv("TMP");

        // Check whether the study has a moveto flag
        if (hasMoveto(study)) {
            // If the study's resources have been removed, it's actually
            // been nuked
            if (!StudyToolbox.checkStudyExists(study, gcpStorePath)) {
                return true;
            }

            // A PbR object with obsolescence info for the whole study
            // means that the study is not treated as nuked
            if (dcmFile.isPbR()) {
                // getParser can return null, in which case the object is simply handed over like
                // any other.
                DicomParser parser = dcmFile.getParser();
                if (parser != null) {
                    if ("STUDY".equals(parser.getDataset().getElementValue(
                            DicomTags.PBObsolescenceInfo))) {
                        GENLOGGER
                                .syslog(
                                        6,
                                        dcmFile.getFileName()
                                                + " contains obsolescence information for "
                                                + study
                                                + " - treat as not nuked");
                        return false;
                    }
                }
            }

            // Hand the object over to the moved study
            startMoveLateObjects(rdbc, context, args);

            return true;
        }

        // For PbRs the nuke check is only needed while in an order
        if (dcmFile.isPbR()) {
            // A PbR outside an order is never treated as nuked, so it goes on to registration.
            if (!StudyToolbox.isOrder(study)) {
                return false;
            }
        }

        String dicomFile = dcmFile.getFileName();
        if (!ObsolescenceInfo.isDicomFileObsolete(study, dicomFile)) {
            return false;
        }

        GENLOGGER.syslog(6, "nuke flag found and no moveto flag for "
                + study);
        try {
            // getTempPath fetches the object from the store first if no TMP copy exists. A failed
            // rename is only logged, and the method still returns true.
            new File(TMP + "/obsolete/" + study).mkdirs();
            Helper.renameTo(new File(dcmFile.getTempPath()), new File(TMP
                    + "/obsolete/" + study + "/" + dcmFile.getFileName()));
        } catch (IOException ioEx) {
            Helper.ERRORLOG("StorescpReg",
                    "Error moving nuked/obsolete file "
                            + dcmFile.getTempPath() + " to tmp/obsolete: "
                            + ioEx.getMessage());
        }

        // Commit the child device for the obsolete file
        if ((senderDevice != null) && "C".equals(senderType)) {
            Helper.DEBUG("StorescpReg", "Commit child " + senderDevice
                    + " for obsolete/invalidated file " + study + "/"
                    + dcmFile.getFileName());
            try {
                // A SQLException from the commit is logged, and the object still counts as nuked.
                CommitChild.startCommitChild(context, study, dcmFile.getFileName(),
                        senderDevice);
            } catch (SQLException e) {
                Helper.ERRORLOG("StorescpReg", "Commit child " + senderDevice
                        + " for obsolete/invalidated file " + study + "/"
                        + dcmFile.getFileName() + ": "
                        + Helper.throwable2String(e));
            }
        }

        return true;
    }

    /**
     * Queues a CommitmentSender child task. Nothing is queued when no sender is known or when
     * CommitmentChecker reports commitment is not needed. forced adds -f; runCommand forces it for
     * dropped objects and sends a normal one only on the receive path.
     */
    private void sendCommit(IMScriptContext context, String study, String file, String receivedFrom,
                            boolean forced) {
        if (!isValSet(receivedFrom)) {
            return;
        }
        if (!CommitmentChecker.get().isNeeded()) {
            return;
        }
        String forceParam = (forced) ? " -f" : "";
        // For example forced, study S and file F from device D give <CommitmentSender canonical
        // name> -f -s "S" -o "F" -H "D".
        String command = CommitmentSender.class.getCanonicalName() + forceParam
                + " -s \"" + study + "\" -o \"" + file + "\" -H \""
                + receivedFrom + "\"";

        context.createChildTask("COMMITMENT_SENDER", command);
    }

    /**
     * Adds an OBJECTFILE "autofwd" reference for study/file before queuing DcAutoForward. The peer
     * is the sender device or address:AE when known, else "archive" for archive objects, else the
     * literal NULL. -E is passed when edit changes were detected.
     */
    private void startAutoForward(RegistrationDBConnector rdbc, IMScriptContext context,
                                  String study, String file, String receivedFrom, String senderAddr,
                                  boolean hasEditChanges, BenchTimer bt, String storePath) {
        ReferenceCounter.addReference(rdbc.nativeDB(), "OBJECTFILE", study + "/"
                + file, "autofwd");
        bt.benchTime(11);

        String peerDevice = "-H NULL";
        if (isValSet(receivedFrom)) {
            peerDevice = "-H \"" + receivedFrom + "\"";
        } else if ("archive".equals(senderAddr)) {
            peerDevice = "-H \"archive\"";
        }

        String delta = null;
        // Only PbR objects get a delta key for the child task; every other object passes null.
        if (file.startsWith("PbR.")) {
            delta = "DELTA_AUTO_FORWARD_PbR";
        }

        String editFlag = hasEditChanges ? " -E" : "";

        String command = CASES + ".DcAutoForward" + editFlag + " -f \"" + file
                + "\" -s \"" + study + "\" " + peerDevice + " -g \"" + storePath + "\"";
        context.createChildTask("AUTO_FORWARD", command, TaskType.JavaClass,
                new TimeType(TimeType.TimeMode.normal),
                TaskCollapseType.Normal, delta);
    }

    /**
     * Requests autoretrieve for the study at most once per run: the first call that reaches the
     * end sets wasAutoretrieveTriggered in prpArgs, and runCommand may call this twice. It returns
     * early when the study was already retrieved, has a Folder, is a DATABASE reindex or came from
     * the archive. It also returns early when AutoRetrieve is off in self.rec; that path sets no
     * marker, so a later call checks again.
     */
    private void startAutoRetrieve(RegistrationDBConnector rdbc, IMScriptContext context,
                                   String study, String reIndexMode, String senderAddr,
                                   Properties prpArgs, StoreState storeState) throws IMException {
        // Check if autoretrieve has already been triggered in this run
        if (TRUE.equals(prpArgs.getProperty("wasAutoretrieveTriggered"))) {
            return;
        }
        // Check if autoretrieve has already been done
        if ("yes".equals(storeState.getAttribute("Retrieved"))) {
            return;
        }
        // Studies with a folder are not autoretrieved
        if (isValSet(storeState.getAttribute("Folder"))) {
            return;
        }

        if (DATABASE.equals(reIndexMode)) {
            return;
        }
        if ("archive".equals(senderAddr)) {
            return;
        }

        // With a db-only parent, set a flag to request autoretrieve later
        Meta meta = Meta.getMeta(rdbc.nativeDB(), study, false);
        try {
            // Errors creating the doAutoRetrieve flag for a db-only parent are ignored, and the
            // method goes on to the AutoRetrieve check.
            if (DotcomConfig.isParentDbOnly() && meta.exists()) {
                new File(meta.getLocation() + "/doAutoRetrieve")
                        .createNewFile();
            }
        } catch (IOException e) {
        } catch (IMException e) {
        }

        // AutoRetrieve in self.rec defaults to "yes" or "no" according to
        // ServerRole.defaultAutoRetrieve, and only "yes" continues.
        if (!"yes".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")
                + "/self.rec", "AutoRetrieve", ServerRole.get()
                .defaultAutoRetrieve() ? "yes" : "no"))) {
            return;
        }
        try {
            // Only IOException is caught here; an IMException from getLocation reaches the caller.
            // Writing the flag normally leaves the retrieve to whatever reads the flag, and only a
            // failed write starts autoretrieving directly.
            new File(meta.getLocation(), STARTAUTORETRIEVE).createNewFile();
        } catch (IOException e) {
            Helper.defaultCatch(e);
            // The flag file can't be written -- start autoretrieve directly
            PriorToolbox.startAutoretrieving(context, study, storeState);
        }
        prpArgs.setProperty("wasAutoretrieveTriggered", "true");
    }

    /**
     * Null and "" count as unset; a string of spaces counts as set.
     */
    private static boolean isValSet(String val) {
        return ((val != null) && (val.length() > 0));
    }

    private boolean isEnvVarSet(String envVar) {
        return isValSet(IMEnvBase.getEnv(envVar));
    }

    String convertArchiveDevice2GetReference(String archiveDevice) {
        int p = archiveDevice.indexOf('@');
        if (p == -1) {
            return "@" + archiveDevice;
        }

        String server = archiveDevice.substring(p + 1);
        String dev = archiveDevice.substring(0, p);

        DotcomDevice serverDev = DotcomConfig.getConfig().getDevice(server);
        if (serverDev == null) {
            return archiveDevice;
        }

        IMProperties archiveSettings = serverDev.getArchiveSettings();
        if (archiveSettings == null) {
            return archiveDevice;
        }

        if (!dev.equals(archiveSettings.getProperty("ExternalStore"))) {
            return archiveDevice;
        }

        return archiveSettings.getProperty("ExternalRetrieve", "") + "@"
                + server;
    }

    boolean checkAndRemoveArchiveGetReference(RegistrationDBConnector rdbc, String study,
                                              StoreState storeState) {
        if ("yes".equals(storeState.getAttribute("Retrieved"))
                || "Staged".equals(storeState.getAttribute("StageState"))) {

            String archDev = storeState.getArchiveDevice();
            if ("@TOP".equals(archDev)) {
                return true;
            }

            if ("Staged".equals(storeState.getAttribute("StageState"))) {
                Vector<String> modVec = new Vector<String>();
                modVec.add("--stagestate");
                modVec.add("");
                storeState.setMode(1);
                try {
                    storeState.modify(modVec);
                } catch (IMException e) {
                    GENLOGGER.syslog(3, "Study " + study
                            + ": " + e.getMessage());
                    return false;
                }
            }
            if (archDev != null) {
                // For example archive device "X" removes the reference "archive_@X_get".
                String refDevice = convertArchiveDevice2GetReference(archDev);
                GENLOGGER.syslog(7,
                        "Removing archive_" + refDevice
                                + "_get reference from STUDYDIR for " + study);
                ReferenceCounter.removeReference(rdbc.nativeDB(), "STUDYDIR",
                        study, "archive_" + refDevice + "_get");
            }
        }

        return true;
    }

    /**
     * True when this object has been handed to the target hub of a study that is being moved, and
     * runCommand then returns 0 before touching the StoreState. It returns false when there is no
     * MH info file, when the study is missing from the store (as in a reindex), or when the object
     * is a PbR with study-level obsolescence info. IOExceptions are logged and rethrown, and
     * runCommand turns them into return code 1.
     */
    private boolean isStudyMoving(IMScriptContext context, String study, DcmFile dcmFile)
            throws IOException {
        Path infoFile = MHUtils.getInfoFile(study);
        if (!Files.exists(infoFile)) {
            return false;
        }

        Logger logger = LogManager.getLogger(StorescpReg.class);

        if (!dcmFile.tempExists()) {
            logger.debug("Study " + study + " is being moved to another hub, but no temp file received (reindex)");
            return false;
        }

        // A PbR object with obsolescence info for the whole study is not
        // moved to the target hub
        if (dcmFile.isPbR()) {
            DicomParser parser = dcmFile.getParser();
            if (parser != null) {
                if ("STUDY".equals(parser.getDataset().getElementValue(DicomTags.PBObsolescenceInfo))) {
                    GENLOGGER.syslog(6,
                            dcmFile.getFileName()
                                    + " contains obsolescence information for "
                                    + study
                                    + " - do not move to target HUB");
                    return false;
                }
            }
        }

        try {
            MHInfo info = new MHInfo(infoFile);
            info.load();
            // Touch to preserve the info from being cleaned
            info.touch();
            logger.debug("Study " + study + " is being moved to " + info.getTarget());

            Path lateObjectDir = MHUtils.getLateObjectDir(study);
            if (!Files.isDirectory(lateObjectDir)) {
                Files.createDirectories(lateObjectDir);
            }

            Path targetFile = lateObjectDir.resolve(dcmFile.getFileName());
            // The object is first renamed to a unique hidden name using the process counter, then
            // atomically moved to its final name, so the late object directory only ever shows a
            // complete file; REPLACE_EXISTING lets a later copy of the same object replace an
            // earlier one.
            Path targetTempFile = lateObjectDir.resolve(".tmp_" + Helper.getCounter() + "_" + dcmFile
                    .getFileName());
            Helper.renameTo(new File(dcmFile.getTempPath()), targetTempFile.toFile());

            Files.move(targetTempFile, targetFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);

            // The target hub is notified only after the file is in place.
            MHNotifyTargetTask.createTask(context, study, info.getTarget());

            return true;
        } catch (IOException e) {
            logger.catching(e);
            // Treat all as unrecoverable
            throw e;
        }
    }

    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
        BenchTimer bt = new BenchTimer();

        Helper.DEBUG("StorescpReg.runCommand", "entry " + prpArgs.toString());

        setChildIDs(context);

        boolean shouldDebug = SHOULDDEBUG;
        try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()){
            if (shouldDebug) {
                Helper.DEBUG("StorescpReg.runCommand", "starting "
                        + prpArgs.toString());
            }

            // Both repository environment variables must be set before anything is read or
            // changed.
            if (!isEnvVarSet("REPOSITORY_PROCESSED")
                    || !isEnvVarSet("REPOSITORY_CACHE")) {
                GENLOGGER.syslog(3, "Error in environment");
                return 125;
            }

            String study = prpArgs.getProperty(STUDY);
            if (!isValSet(study)) {
                GENLOGGER.syslog(3,
                        "Error in parameters: Study missing");
                return 125;
            }

            String file = prpArgs.getProperty(FILE);
            if (!isValSet(file)) {
                GENLOGGER
                        .syslog(3, "Error in parameters: File missing");
                return 125;
            }

            Session taskdSession = getTaskdSession();

            if (shouldDebug) {
                Helper.DEBUG("StorescpReg.runCommand", "study = " + study);
            }

            // A missing REINDEX reads as NONE, the same as parseArguments' default.
            String reIndexMode = prpArgs.getProperty(REINDEX, NONE);

            String gcpStorePath = prpArgs.getProperty(GCPSTOREPATH);

            bt.benchTime(1);

            // Query the cloud store for the SOP class and origin device of the object
            String instanceUID = file.substring(file.indexOf('.') + 1);
            CloudAccess cloud = new CloudAccess();
            CloudDicomStore dicomStore = cloud.getDicomStoreForStudy(study, gcpStorePath);
            String sopClassUID = null;
            String senderDeviceId = null;
            Map<DicomTag, String> tagValues = CloudDicomHelper.getObjectTagsValue(dicomStore, study, instanceUID,
                    new DicomTag[] {DicomTags.SopClassUID, DicomTags.DeviceOrigin});
            // The values are used only when both tags come back; otherwise the SOP class stays
            // unknown and the sender comes only from the arguments.
            if (tagValues.size() == 2) {
                sopClassUID = tagValues.get(DicomTags.SopClassUID);
                senderDeviceId = tagValues.get(DicomTags.DeviceOrigin);
            }
            GENLOGGER.syslog(7,
                    "SopClassUID (" + sopClassUID + ") senderDeviceId " + senderDeviceId + " for study " + study + "/" + file);
            String filePrefix = null;
            if (sopClassUID != null) {
                filePrefix = DicomConstants.getFilePrefix(sopClassUID);
            } else {
                GENLOGGER.syslog(3,
                        "Could not get sopClassUID for \"" + study + "/"
                        + file);
            }

            if (filePrefix != null) {
                // For example "GCP.1.2.3" with prefix "PbR" becomes "PbR.1.2.3"; a name without a
                // leading "GCP." is unchanged. The new name is written back to prpArgs, so cleanup
                // deletes the TMP copy and drops references under the rewritten name, the same one
                // DcmFile uses.
                file = file.replaceFirst("^GCP\\.", filePrefix + ".");
                prpArgs.setProperty(FILE, file);
            }

            // Built after the rename so that isPbR and the TMP file name use the final prefix.
            DcmFile dcmFile = new DcmFile(file, study, gcpStorePath);

            // A moving study is left entirely to the target hub, and no StoreState change is made
            // here.
            if (isStudyMoving(context, study, dcmFile)) {
                return 0;
            }

            bt.benchTime(2);

            // ProcessMode from self.rec defaults to "Process" and is always written to the
            // StoreState below.
            String processMode = IMEnv.getConfigProperty(IMEnvBase
                    .getEnv("CONF") + "/self.rec", "ProcessMode", "Process");

            boolean ss_unEdit = false;
            boolean ss_syncDev = false;
            String type = null;
            String senderAE = prpArgs.getProperty(SENDERAE);
            String senderAddr = prpArgs.getProperty(SENDERADDR);
            // An explicit -H device wins over the DeviceOrigin tag from the store.
            String senderDevice = prpArgs.getProperty(SENDERDEVICE, senderDeviceId);
            String receivedFrom = "";

            if (shouldDebug) {
                Helper.DEBUG("StorescpReg.runCommand", "Check sender "
                        + prpArgs.toString());
            }

            // With no device, the sender is looked up by address and AE, unless the address is
            // empty, "NULL" or "archive". A hit gives the device ID and type; a miss records
            // "address:AE" as receivedFrom. A database error returns 1 so the task is retried.
            if (null == senderDevice) {
                if (isValSet(senderAddr) && !"NULL".equals(senderAddr)
                        && !"archive".equals(senderAddr)) {
                    try {
                        ConfigDB.DeviceInfo di = rdbc.cDB().getDeviceIDandType(senderAddr, senderAE);
                        if (di != null) {
                            senderDevice = di.id;
                            type = di.dt;
                        } else {
                            receivedFrom = senderAddr + ":" + senderAE;
                        }
                    } catch (IMException sqlEx) {
                        GENLOGGER.syslog(3,
                                "Could not get device ID for \"" + senderAddr
                                + ":" + senderAE
                                + "\" when registering " + study + "/" + file
                                + ": " + Helper.throwable2String(sqlEx));
                        return 1;
                    }
                }
            } else {
                // An explicit device that the config database does not know is logged and kept,
                // and its type falls back to "D" below; only a database error returns 1.
                try {
                    ConfigDB.DeviceInfo di = rdbc.cDB().getDeviceInfo(senderDevice);
                    if (di != null) {
                        type = di.dt;
                    } else {
                        GENLOGGER
                                .syslog(3, "Unrecognized device ID ("
                                        + senderDevice
                                        + ") was specified as sender for "
                                        + study + "/" + file
                                        + " - treating as UNKNOWN dicom device");
                    }
                } catch (IMException sqlEx) {
                    GENLOGGER.syslog(3,
                            "Could not get device TYPE for " + senderDevice
                            + " when registering " + study + "/" + file
                            + ": " + Helper.throwable2String(sqlEx));
                    return 1;
                }
            }

            Set<String> deviceServices = null;

            // A known device replaces any address:AE in receivedFrom, and its services decide
            // whether the study is marked dontedit and whether the device is added as a forward
            // device.
            if (senderDevice != null) {
                receivedFrom = senderDevice;
                try {
                    deviceServices = rdbc.cDB().getDeviceServices(senderDevice);
                    ss_unEdit = deviceServices.contains(DicomService.UnEd.getServiceCode());
                    ss_syncDev = deviceServices.contains(DicomService.Sync.getServiceCode());
                } catch (IMException sqlEx) {
                    GENLOGGER
                            .syslog(3,
                                    "Could not get device services for "
                                            + senderDevice
                                            + " when registering " + study + "/"
                                            + file + ": "
                                            + Helper.throwable2String(sqlEx));
                    return 1;
                }
            }

            bt.benchTime(3);

            if (!isValSet(type)) {
                // Unrecognized senders are treated as unknown DICOM
                // devices, type = D
                type = "D";
            }

            boolean ss_studyOwner = false;
            String ss_ownerDevice = receivedFrom;
            if (shouldDebug) {
                Helper.DEBUG("StorescpReg.runCommand",
                        "0 - ss_ownerDevice = " + ss_ownerDevice);
            }

            // A parent (P) sender sets no owner device. A child (C) sender, unless it is the
            // archive, keeps itself as owner device. Any other type, or an object from the
            // archive, makes this server the study owner; for example a type C object with address
            // "archive" sets ss_studyOwner.
            if ("P".equals(type)) {
                if (shouldDebug) {
                    Helper.DEBUG("StorescpReg.runCommand", "1 - type=P");
                }
                ss_ownerDevice = null;
            } else if (!"C".equals(type) || "archive".equals(senderAddr)) {
                // Objects from the archive and from non-child senders make
                // this server the study owner
                if (shouldDebug) {
                    Helper.DEBUG("StorescpReg.runCommand", "2 - argh");
                }
                ss_ownerDevice = null;
                ss_studyOwner = true;
            }

            // Check if study is nuked
            if (isNuked(rdbc, context, prpArgs, study, dcmFile, senderDevice,
                    type, gcpStorePath)) {
                return 0;
            }

            bt.benchTime(4);

            // Parameters for the first StoreState modify: the process mode always, plus owner,
            // setowner and fwddevice only when they apply.
            Vector<String> storeStateParams = new Vector<String>();

            storeStateParams.add("--processmode");
            storeStateParams.add(processMode);

            if (ss_studyOwner) {
                storeStateParams.add("--owner");
                storeStateParams.add("yes");
            }
            if (isValSet(ss_ownerDevice)) {
                storeStateParams.add("--setowner");
                storeStateParams.add(ss_ownerDevice);
            }

            if (ss_syncDev) {
                storeStateParams.add("--fwddevice");
                storeStateParams.add(senderDevice);
            }

            StoreState storeState = new StoreState(study);
            storeState.setMode(0);

            if (shouldDebug) {
                Helper.DEBUG("StorescpReg.runCommand", "modifying storestate with "
                        + Helper.array2String(storeStateParams.toArray()));
            }
            try {
                // When modify reports a change, a child_<owner> STUDYDIR reference is created for
                // a child owner, and autoretrieve may be requested. Otherwise the state is
                // reloaded so that the attributes read below are current.
                if (storeState.modify(rdbc.nativeDB(), storeStateParams)) {
                    Helper.DEBUG("StorescpReg.runCommand", "modifying storestate succeeded");
                    Helper.DEBUG("StorescpReg.runCommand", "-1 - OwnerDevice="
                            + storeState.getAttribute("OwnerDevice"));
                    if (isValSet(ss_ownerDevice)) {
                        ReferenceCounter.createReference(rdbc.nativeDB(),
                                "STUDYDIR", study, "child_" + ss_ownerDevice);
                    }
                    startAutoRetrieve(rdbc, context, study, reIndexMode, senderAddr, prpArgs,
                            storeState);
                } else {
                    // The storestate was not modified; reload it
                    storeState.load();
                }

            } catch (IMException ime) {
                GENLOGGER.syslog(3, "Study " + study
                        + ": " + ime.getMessage());
                return 1;
            }

            if (shouldDebug) {
                storeState.load();
                Helper.DEBUG("StorescpReg.runCommand", "0 - OwnerDevice="
                        + storeState.getAttribute("OwnerDevice"));
            }

            bt.benchTime(5);

            boolean hasEditChanges = false;

            /*
             * Read Status from the PbR.
             * */
            boolean orderFlagExists = Meta.getMetaDoc(study, "order").getStatus().exists();

            // A PbR is read for its Status only when the study has no order flag yet.
            if (file.startsWith("PbR") && !orderFlagExists) {
                DicomParser objParser = new DicomParser(study, file);
                objParser.setdicomStorePath(gcpStorePath);
                if (!objParser.parse(false, "")) {
                    // A parse failure while the study still exists in the store returns 1 for a
                    // retry. If the study has gone, the first attempt ends with 0, and a retry
                    // carries on as if an earlier run had moved the object.
                    if (dcmFile.exists()) {
                        GENLOGGER.syslog(3, "Parsing " + dcmFile.getFileName()
                                + " failed");
                        return 1;
                    }
                    if (retry == 0) {
                        GENLOGGER.syslog(3, "Parsing " + dcmFile.getFileName()
                                + " failed - the file has gone");
                        return 0;
                    }
                    GENLOGGER.syslog(3, "Missing " + dcmFile.getFileName()
                            + " retry is " + retry + "; treat as already moved");
                } else {
                    String statStr = objParser.getDataset().getElementValue(
                            DicomTags.PBStatus);
                    GENLOGGER.syslog(6, "STATUS READ FROM PBR: " + statStr);
                    // A Status starting with "-" marks the study as an order, unless the study was
                    // retrieved, in which case the order is dropped and its archive get reference
                    // released.
                    if (statStr != null && statStr.startsWith("-")) {
                        // If retrieving, ignore negative Status
                        if ("yes".equals(storeState.getAttribute("Retrieved")))
                        {
                            GENLOGGER.syslog(6, "Dropping order (" + study
                                    + ") retrieved from " + receivedFrom);
                            return checkAndRemoveArchiveGetReference(rdbc, study, storeState) ? 0
                                    : 1;
                        }

                        // Any status other than OK_NEW means the order flag could not be newly
                        // created. If the study is obsolete and gone from the store, the store is
                        // cancelled with 0, and a known sender gets a removereference task;
                        // otherwise the run returns 1.
                        if (Meta.putMetaDoc(study, "order", true, "") != Status.OK_NEW) {
                            // Check whether the study has been removed meanwhile
                            boolean studyExists = dicomStore.checkStudyExist(study);
                            if (ObsolescenceInfo.isStudyObsolete(study)
                                    && !studyExists) {
                                StringBuilder logMsg = new StringBuilder(256);
                                logMsg.append("Order got nuked while being stored; cancel store");
                                if (isValSet(receivedFrom)) {
                                    logMsg.append(" and notify " + receivedFrom);
                                    String opTask = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
                                            + ".SetStudyPrp -s \"" + study
                                            + "\" -o removereference -H " + receivedFrom;
                                    context.createChildTask("SET_STUDY_PROPERTY", opTask);
                                }

                                GENLOGGER.syslog(6, logMsg.toString());
                                return 0;
                            }
                            GENLOGGER.syslog(3, "could not create flag record: order");
                            return 1;
                        }

                        // If the Status tells not to propagate the order to
                        // the parent, remove the parent from the staged devices
                        if (!DotcomConfig.propagateOrdersToParent(statStr)) {
                            String parent = DotcomConfig.selfParent();
                            Set<String> stagedDevs = storeState.getStagedDevices();
                            if (stagedDevs.contains(parent)) {
                                Vector<String> mod = new Vector<String>();
                                mod.add("--removedevice");
                                mod.add(parent);
                                storeState.setMode(1);
                                storeState.modify(rdbc.nativeDB(), mod);
                            }
                        }
                    }
                }
            }

            if (shouldDebug) {
                storeState.load();
                Helper.DEBUG("StorescpReg.runCommand", "1 - OwnerDevice="
                        + storeState.getAttribute("OwnerDevice"));
            }

            bt.benchTime(6);

            // Follow-up StoreState changes. An archive object for a study with owner NULL and no
            // StudyOwner makes this server owner. A retrieved study whose sender has the UnEd
            // service gets dontedit. A sync sender is added as a forward device if it is not
            // already listed.
            Vector<String> additionalProperties = new Vector<String>();
            if ("archive".equals(senderAddr) && "NULL".equals(storeState.getAttribute("OwnerDevice")) && !"yes".equals(storeState.getAttribute("StudyOwner"))) {
                additionalProperties.add("--owner");
                additionalProperties.add("yes");
            }
            if ("yes".equals(storeState.getAttribute("Retrieved"))
                    && !"yes".equals(storeState.getAttribute("DontEdit"))
                    && ss_unEdit) {
                additionalProperties.add("--dontedit");
                additionalProperties.add("yes");
            }

            if (ss_syncDev) {
                String forwardDevices = storeState.getAttribute("ForwardDevices", "");
                boolean found = false;

                if (!forwardDevices.isEmpty()) {
                    // ForwardDevices is split on whitespace; for example "A B" with sender "B"
                    // adds nothing, and with sender "C" adds --fwddevice C.
                    StringTokenizer fwds = new StringTokenizer(forwardDevices);
                    while (fwds.hasMoreTokens()) {
                        String afwdDev = fwds.nextToken();
                        if (afwdDev.equals(senderDevice)) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    additionalProperties.add("--fwddevice");
                    additionalProperties.add(senderDevice);
                }
            }

            // The StoreState is modified only when something was added, and a failure returns 1.
            if (additionalProperties.size() > 0) {
                storeState.setMode(1);
                try {
                    storeState.modify(rdbc.nativeDB(), additionalProperties);
                } catch (IMException e) {
                    GENLOGGER.syslog(3, "Study " + study
                            + ": " + e.getMessage());
                    return 1;
                }
            }

            if (shouldDebug) {
                storeState.load();
                Helper.DEBUG("StorescpReg.runCommand", "3 - OwnerDevice="
                        + storeState.getAttribute("OwnerDevice"));
            }

            bt.benchTime(13);

            // The same directory for every run of the study, so a retry finds what an earlier run
            // moved there, and an SRt. object finds the SR. object before it.
            String studyDir = IMEnvBase.getEnv("TMP") + "/" + study;

            // The receive path: the copy under IMAGE_DATA is moved into studyDir when studyDir has
            // none yet, then the stored object is compared with the studyDir copy.
            if (NONE.equals(reIndexMode)) {
                File imageDataFile = new File(IMEnvBase.getEnv("IMAGE_DATA")
                        + "/" + file);
                File studyDirFile = new File(studyDir + "/" + file);
                if (!studyDirFile.exists() && imageDataFile.exists()) {
                    Helper.renameTo(imageDataFile, studyDirFile);
                }

                // The study is missing from the store. Without a studyDir copy the run returns
                // 125. On the first attempt, webservice devices are told about a duplicate and the
                // run ends with 0. A retry continues to registration.
                if (!dcmFile.exists()) {
                    if (!studyDirFile.exists()) {
                        return 125;
                    }
                    if (retry == 0) {
                        // Notify webservice devices about the duplicate
                        // 1. get all webservice devices
                        SettingsFacade settings = (SettingsFacade) Connector
                                .getInstance().get(SettingsFacade.Caller);
                        // The object is gone from the store, so its UIDs come from the studyDir copy.
                        DicomParser studyDirParser = DicomCache.parseDicomObject(studyDirFile.getPath());
                        try {
                            // Each webservice device with object registration switched on and a
                            // non-empty URL gets a SendRegistration task for the duplicate;
                            // devices with registration off are skipped before their URL is read.
                            for (WebserviceDevice wsDevice : settings.getWebserviceDevices()) {
                                // 2. get device settings by device ID
                                String deviceId = wsDevice.getId();
                                WebserviceDevice deviceSettings = settings.getDevice(deviceId);
                                // 3. check object register notification
                                if (deviceSettings.isObjectRegister() == false) {
                                    continue;
                                }
                                // 4. notify webservice

                                String url = wsDevice.getUrl();
                                Helper.DEBUG("endpoint URL configured for " + deviceId + ": \'" + url + "\'");

                                if ((url == null) || "".equals(url)) {
                                    Helper.DEBUG("No URL configured for device " + deviceId + "; skipping");
                                } else { // defined URL

                                    StringBuilder cmd = new StringBuilder(256);
                                    Helper.INFOLOG("sent to com.erad.iface.task.SendRegistration for duplicate");
                                    cmd.append("com.erad.iface.task.SendRegistration");
                                    String sopInstanceUID = studyDirParser.getDataset().getElementValue(DicomTags.SopInstanceUID);
                                    String seriesInstanceUID = studyDirParser.getDataset().getElementValue(DicomTags.SeriesInstanceUID);
                                    cmd.append(
                                                    " -s ").append(study);
                                    cmd.append(
                                                    " -f ").append(file);
                                    cmd.append(
                                                    " -O ").append(sopInstanceUID);
                                    cmd.append(
                                                    " -S ").append(seriesInstanceUID);
                                    cmd.append(
                                                    " -k ").append("True");
                                    cmd.append(
                                                    " -H ").append(deviceId);
                                    if (senderAddr != null) {
                                        cmd.append(" -a ").append(senderAddr);
                                    }
                                    if (senderDevice != null) {
                                        cmd.append(" -d ").append(senderDevice);
                                    }

                                    // The message ID joins this server's ID, the current time in
                                    // milliseconds and the process counter, so two notifications
                                    // from the same process in the same millisecond still differ.
                                    String msgId = DotcomConfig.selfId() + "." + System.currentTimeMillis() + "." + Helper.getCounter();
                                    cmd.append(" -M \"").append(msgId).append("\"");
                                    // The notification task is created on a fresh context rather
                                    // than on this run's context.
                                    IMScriptContext taskContext = new IMScriptContext(new IMScriptContext.JobInfo(null, "Sending Registration notification to WebService device"));
                                    taskContext.createChildTask("SEND_WS_REGISTER_NOTIFICATION", cmd.toString());
                                }
                            }
                        } catch (UserlandException ex) {
                            Helper.ERRORLOG("Error during getting webservice devices: " + ex.getMessage());
                        }
                        GENLOGGER.syslog(3, dcmFile.getTempPath()
                                + " is missing [" + study
                                + "], no retry, assuming the object was "
                                + "already handled by another StorescpReg "
                                + "task, exiting");
                        return 0;
                    }
                    GENLOGGER.syslog(3, dcmFile.getTempPath()
                            + " is missing [" + study + "], retry: " + retry
                            + ", assuming the object was "
                            + "moved by an earlier run, continuing");
                } else {
                    bt.benchTime(14);

                    DcmCompareResult diffRes = new DcmCompareResult(DcmCompareResult.Code.NEWER);
                    try {
                        // Compares the stored object with the studyDir copy; an IOException here
                        // returns 1 for a retry.
                        diffRes = DcmReader.compare(Paths.get(dcmFile.getTempPath()), studyDirFile.toPath());
                        if (diffRes.getCode() == DcmCompareResult.Code.SAME) {
                            // An identical object still counts as NEWER when its series has
                            // invalidation info that is not yet applied and the studyDir copy is
                            // obsolete, so an object resent after invalidation is registered
                            // again.
                            ObsolescenceInfo.InvalidateInfo info = ObsolescenceInfo.getObsInfoForStudy(study).getInvalidateInfoFromSeries(
                                    dcmFile.getDicomFile());
                            if (info.hasInfo() && !info.isInvalidated()) {
                                if (ObsolescenceInfo.isDicomFileObsolete(study, studyDirFile
                                        .getAbsolutePath())) {
                                    GENLOGGER.syslog(6, file + " [" + study
                                            + "] considered identical; but "
                                            + "resent after invalidation");
                                    diffRes.setCode(DcmCompareResult.Code.NEWER);
                                }
                            }
                        }
                    } catch (IOException e) {
                        GENLOGGER.syslog(3, "comparing files "
                                + dcmFile.getTempPath() + " and "
                                + studyDirFile.getAbsolutePath()
                                + " failed");
                        return 1;
                    }

                    bt.benchTime(15);

                    // Anything other than NEWER is dropped. A known sender other than "archive" or
                    // "unknown" gets a forced commitment, a child or parent sender has its
                    // ownership fixed, and the archive get reference is released.
                    if (diffRes.getCode() != DcmCompareResult.Code.NEWER) {
                        if (diffRes.getCode() == DcmCompareResult.Code.OLDER) {
                            GENLOGGER.syslog(6, file + " [" + study
                                    + "] (Older - dropped) ("
                                    + diffRes.datesToString() + ")");
                        } else {
                            GENLOGGER.syslog(6, file + " [" + study
                                    + "] (Similar - dropped)");
                        }
                        // Send a forced commitment response
                        if (isValSet(receivedFrom) && !"archive".equals(receivedFrom) && !"unknown".equals(receivedFrom)) {
                            sendCommit(context, study, file, receivedFrom, true);
                        }

                        if ("C".equals(type) || "P".equals(type)) {
                            try {
                                fixSimilarOwnership(rdbc, context, study, receivedFrom, type, false, ss_studyOwner,
                                        storeState);
                            } catch (IMException e) {
                                GENLOGGER.syslog(3, "Study " + study
                                        + ": " + e.getMessage());
                                return 1;
                            }
                        }
                        return checkAndRemoveArchiveGetReference(rdbc, study, storeState) ? 0 : 1;
                    }

                    try {
                        // With checkNeither true, a newer object from an already staged sender
                        // does not move ownership.
                        fixSimilarOwnership(rdbc, context, study, receivedFrom, type, true, ss_studyOwner, storeState);
                    } catch (IMException e) {
                        GENLOGGER.syslog(3, "Study " + study
                                + ": " + e.getMessage());
                        return 1;
                    }

                    bt.benchTime(16);

                    // The derived images of the replaced object are removed so that viewers
                    // regenerate them from the new content.
                    if (studyDirFile.exists()) {
                        clearCacheAndProcessed(study, file);
                    }

                    bt.benchTime(17);

                    // For PbR and PbD objects with a studyDir copy, the edit date/time is
                    // compared, and edit items only for PbR. An OLDER object is dropped with a
                    // forced commitment unless it came from the archive. Edit changes come from -E
                    // or an EDITCHANGE result. A PbR with no copy to compare takes them from its
                    // own edit items.
                    if (dcmFile.isPbR() || dcmFile.getFileName().startsWith("PbD.")) {
                        if (studyDirFile.exists() && dcmFile.tempExists()) {
                            DicomParser objParser = dcmFile.getParser();
                            DicomParser sdParser = DicomCache.parseDicomObject(studyDirFile.getPath());

                            CompareResult res = compareObjs(objParser, sdParser,
                                    file.startsWith("PbR."));

                            if (res == CompareResult.OLDER) {
                                GENLOGGER.syslog(6, file + " [" + study
                                        + "] (Has a newer one - dropped)");
                                if (isValSet(receivedFrom) && !"archive".equals(senderAddr)) {
                                    sendCommit(context, study, file, receivedFrom,
                                            true);
                                }
                                return 0;
                            }

                            hasEditChanges = TRUE.equals(prpArgs
                                    .getProperty(EDIT_CHANGES))
                                    || res == CompareResult.EDITCHANGE;
                        } else if (dcmFile.isPbR() && dcmFile.tempExists()) {
                            DicomParser objParser = dcmFile.getParser();
                            hasEditChanges = hasEditChanges(objParser);
                        }
                    }

                    if (shouldDebug) {
                        storeState.load();
                        Helper.DEBUG("StorescpReg.runCommand", "4 - OwnerDevice="
                                + storeState.getAttribute("OwnerDevice"));
                    }

                    // A second nuke check after the comparison; for an order it also queues
                    // OnStudydirReleased to release the study directory.
                    if (isNuked(rdbc, context, prpArgs, study, dcmFile, senderDevice, type,
                            gcpStorePath)) {
                        if (shouldDebug) {
                            Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
                        }
                        // Release the study directory reference of a nuked order
                        if (StudyToolbox.isOrder(study)) {
                            GENLOGGER.syslog(6,
                                    "Order got nuked while being stored; cancel store and release study directory");
                            context.createChildTask("RELEASE_REFERENCES", "cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i " + study);
                        }
                        return 0;
                    }

                    bt.benchTime(18);

                    // The STUDYDIR "file" reference is added only when no studyDir copy exists, so
                    // a replaced object adds no second reference.
                    boolean needRefCount = !studyDirFile.exists();

                    bt.benchTime(20);

                    if (shouldDebug) {
                        Helper.DEBUG("StorescpReg.runCommand", "moving " + file
                                + " to it's final place succeeded.");
                    }

                    bt.benchTime(21);

                    if (needRefCount) {
                        boolean result = ReferenceCounter.addReference(rdbc.nativeDB(), "STUDYDIR",
                                study, "file");
                        bt.benchTime(22);
                        if (shouldDebug) {
                            Helper.DEBUG("StorescpReg.runCommand", "reference added: "
                                    + result);
                        }
                    } else {
                        if (shouldDebug) {
                            Helper.DEBUG("StorescpReg.runCommand", "needRefCount=false");
                        }
                    }

                    String logReceivedFrom = isValSet(receivedFrom) ?
                            " [received from [" + receivedFrom + "]" : "";
                    GENLOGGER.syslog(6, file + " [" + study
                            + "] moved to " + studyDir + "/" + logReceivedFrom);

                    // Releases any archive get reference for a retrieved or staged study; a
                    // failure returns 1.
                    if (!checkAndRemoveArchiveGetReference(rdbc, study, storeState)) {
                        return 1;
                    }
                }
            } else {
                // Reindex runs skip the comparison and create the STUDYDIR "file" reference
                // directly.
                ReferenceCounter.createReference(rdbc.nativeDB(), "STUDYDIR",
                        study, "file");
            }

            bt.benchTime(7);

            // Handle the first SR. file for a study
            File SRFile = file.startsWith("SRt.") ? new File(studyDir + "/SR"
                    + file.substring("SRt".length())) : null;

            if ((SRFile != null) && SRFile.exists()) {
                GENLOGGER.syslog(6,
                        "SR. file found for " + study + "/" + file
                                + ": removed");

                File SRBackupDir = new File(IMEnvBase.getEnv("VAR")
                        + "/srbackup");
                SRBackupDir.mkdirs();

                // The SR. file is backed up to VAR/srbackup before its database row and OBJECTFILE
                // "database" reference are removed. A copy failure returns 1 before anything is
                // removed.
                try {
                    Helper.copy(SRFile, new File(SRBackupDir, SRFile.getName()));
                } catch (IOException e) {
                    GENLOGGER.syslog(3, "Copying SR file "
                            + SRFile.getAbsolutePath()
                            + " to SR backup directory failed.");
                    return 1;
                }

                try {
                    rdbc.oDB().removeObject(SRFile.getName(), study);
                } catch (IMException se) {
                    GENLOGGER.syslog(3,
                            "MySQL error occurred while deleting from "
                                    + ObjectDB.MAPPEDOBJTABLE + " \"" + study
                                    + "/" + file + "\"");
                    return 1;
                }

                ReferenceCounter.removeReference(rdbc.nativeDB(), "OBJECTFILE", study + "/"
                        + SRFile.getName(), "database");

                if (shouldDebug) {
                    storeState.load();
                    Helper.DEBUG("StorescpReg.runCommand", "5 - OwnerDevice="
                            + storeState.getAttribute("OwnerDevice"));
                }
            }

            // DcFixall runs use the integrity check delta; otherwise only PbR objects get their
            // own delta, and all others pass null.
            String delta = null;
            if (TRUE.equals(prpArgs.getProperty(DCFIXALL))) {
                delta = "DELTA_DCREG_CHECKINTEGRITY";
            } else {
                if (dcmFile.isPbR()) {
                    delta = "DELTA_DCREG_PbR";
                }
            }
            // Registration runs as a reindex for every mode except NONE and carries the sender,
            // the direct, obsolete, pixel, study date and wormhole flags, and the store path.
            RegisterDicomFile.startDcreg(taskdSession, context, study, file, null,
                    !NONE.equals(reIndexMode), receivedFrom,
                    TRUE.equals(prpArgs.getProperty(ISDIRECT)), TRUE
                            .equals(prpArgs.getProperty(ISFROMOBSOLETE)), delta,
                    TRUE.equalsIgnoreCase(prpArgs.getProperty(HASPIXELS)),
                    prpArgs.getProperty(STUDYDATE), TRUE.equals(prpArgs
                    .getProperty(WORMHOLE)), gcpStorePath);

            bt.benchTime(8);

            // Only the receive path sends a normal, unforced commitment; reindex runs send none.
            if (NONE.equals(reIndexMode)) {
                sendCommit(context, study, file, receivedFrom, false);
            }

            bt.benchTime(9);

            // A PbR may request autoretrieve again here, unless the study is in Deleted mode;
            // startAutoRetrieve's per-run marker keeps it to one request.
            if (!"Deleted".equals(storeState.getAttribute("ProcessMode"))) {
                if (file.startsWith("PbR.")) {
                    startAutoRetrieve(rdbc, context, study, reIndexMode, senderAddr, prpArgs,
                            storeState);
                }
            }

            bt.benchTime(10);

            // Every mode except DATABASE forwards the object, FULL reindex included.
            if (!DATABASE.equals(reIndexMode)) {
                startAutoForward(rdbc, context, study, file, receivedFrom, senderAddr, hasEditChanges,
                        bt, gcpStorePath);
            }

            bt.benchTime(12);

            // Notify WebService device about new upload
            SettingsFacade settings = (SettingsFacade) Connector
                    .getInstance().get(SettingsFacade.Caller);
            try {
                // Same per-device loop as the duplicate notice, but it reads the UIDs from the
                // stored object through dcmFile's parser and does not add -k.
                for (WebserviceDevice wsDevice : settings.getWebserviceDevices()) {
                    // 2. get device settings by device ID
                    String deviceId = wsDevice.getId();
                    WebserviceDevice deviceSettings = settings.getDevice(deviceId);
                    // 3. check object register notification
                    if (deviceSettings.isObjectRegister() == false) {
                        continue;
                    }
                    // 4. notify webservice

                    String url = wsDevice.getUrl();
                    Helper.DEBUG("endpoint URL configured for " + deviceId + ": \'" + url + "\'");

                    if ((url == null) || "".equals(url)) {
                        Helper.DEBUG("No URL configured for device " + deviceId + "; skipping");
                    } else { // defined URL

                        StringBuilder cmd = new StringBuilder(256);
                        Helper.INFOLOG("sent to com.erad.iface.task.SendRegistration");
                        cmd.append("com.erad.iface.task.SendRegistration");

                        String sopInstanceUID = dcmFile.getParser().getDataset().getElementValue(DicomTags.SopInstanceUID);
                        String seriesInstanceUID = dcmFile.getParser().getDataset().getElementValue(DicomTags.SeriesInstanceUID);

                        //GET INFO OF THE UPLOADED FILE
                        cmd.append(
                                        " -O ").append(sopInstanceUID);
                        cmd.append(
                                        " -S ").append(seriesInstanceUID);
                        cmd.append(
                                        " -s ").append(study);
                        cmd.append(
                                        " -f ").append(file);
                        cmd.append(
                                        " -H ").append(deviceId);
                        if (senderAddr != null) {
                            cmd.append(" -a ").append(senderAddr);
                        }
                        if (senderDevice != null) {
                            cmd.append(" -d ").append(senderDevice);
                        }

                        String msgId = DotcomConfig.selfId() + "." + System.currentTimeMillis() + "." + Helper.getCounter();
                        cmd.append(" -M \"").append(msgId).append("\"");

                        IMScriptContext taskContext = new IMScriptContext(new IMScriptContext.JobInfo(null, "Sending Registration notification to WebService device"));
                        taskContext.createChildTask("SEND_WS_REGISTER_NOTIFICATION", cmd.toString());
                    }
                }
            } catch (UserlandException ex) {
                Helper.ERRORLOG("Error during getting webservice devices: " + ex.getMessage());
            }

            // The timing log lists the bench points in the order they were recorded.
            Helper.INFOLOG("StorescpReg asd runCommand " + study + " " + file
                    + " times(nanosec): ;" + bt.getNumbers());
        } catch (Throwable th) {
            Helper.ERRORLOG("StorescpReg.runCommand", Helper
                    .throwable2String(th));
            return 1;
        }
        return 0;
    }

    /**
     * Clear the cache and processed directories
     *
     * @param study
     * @param file
     */
    void clearCacheAndProcessed(String study, String file) {
        String strDirProcessed = StudyRepositoryWrapper.createDirectory(
                Repository.PROCESSED, study, false);
        String strDirCache = StudyRepositoryWrapper.createDirectory(
                Repository.CACHE, study, false);

        try (DirectoryStream<Path> ds = Helper
                .getDirectoryStream(strDirProcessed, file + "*.jpg")) {
            if (ds != null) {
                for (Path p : ds) {
                    Files.delete(p);
                }
            }
        } catch (IOException ioe) {
            Helper
                    .ERRORLOG("ImageDicomFile",
                            "Clearing processed repository was not successful. ["
                                    + ioe.getMessage() + "]");
        }

        try (DirectoryStream<Path> ds = Helper
                .getDirectoryStream(strDirCache, file + "*.{jpg,sph}")) {
            if (ds != null) {
                for (Path p : ds) {
                    Files.delete(p);
                }
            }
        } catch (IOException ioe) {
            Helper
                    .ERRORLOG("ImageDicomFile",
                            "Clearing cache repository was not successful. ["
                                    + ioe.getMessage() + "]");
        }
    }

    @Override
    protected void cleanup(Properties args) {
        BenchTimer bt = new BenchTimer();

        if (TRUE.equals(args.getProperty(DONTCLEANUP))) {
            return;
        }

        String study = args.getProperty(STUDY);
        String file = args.getProperty(FILE);

        if (!isValSet(study) || !isValSet(file)) {
            return;
        }

        bt.benchTime(1);

        // Uses the same name rule as DcmFile.getTempPath, so the copy fetched during runCommand is
        // the one deleted.
        DcmFile.tempFile(study, file).delete();

        try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()){
            ReferenceCounter.removeReference(rdbc.nativeDB(), "OBJECTFILE", study + "/"
                    + file, "storescp_reg");

            bt.benchTime(2);

            ReferenceCounter.removeReference(rdbc.nativeDB(), "STUDYDIR", study,
                    "storescp_reg");

            bt.benchTime(3);

            if (NONE.equals(args.getProperty(REINDEX))) {
                // The same id computation as startMoveLateObjects, so both address the same
                // STORESCPREG counter.
                String storeRefcountId = StartStorescpReg.calcStoreRefcountId(
                        args.getProperty(MOUNT), args.getProperty(HASH), study,
                        file);

                ReferenceCounter.removeReference(rdbc.nativeDB(), "STORESCPREG",
                        storeRefcountId, "stored");
            }

            bt.benchTime(4);
            try {
                Taskd.activeStudies.removeActivity(study,
                        ActiveStudyMgr.Activity.STORESCPREG);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        bt.benchTime(5);

        Helper.INFOLOG("StorescpReg cleanup " + study + " " + file
                + " times(nanosec): ;" + bt.getNumbers());
    }

    @Override
    protected String toPrintString(Properties args) {
        String reIndexMode = args.getProperty(REINDEX, NONE);
        String study = args.getProperty(STUDY);
        String file = args.getProperty(FILE);
        StringBuffer PrintMsg = new StringBuffer("Pre-register DICOM file "
                + file + " of study " + study);

        if (FULL.equals(reIndexMode)) {
            PrintMsg
                    .append(" {Reindex with autoforward, put to archive, ...}");
        } else if (DATABASE.equals(reIndexMode)) {
            PrintMsg.append(" {Simple reindex}");
        }

        String senderAddr = args.getProperty(SENDERADDR);
        String senderAE = args.getProperty(SENDERAE);

        if (isValSet(senderAddr)) {
            PrintMsg.append(" [Received from " + senderAddr);
            if (isValSet(senderAE)) {
                PrintMsg.append("; AETitle: " + senderAE);
            }
            PrintMsg.append("]");
        }

        if (TRUE.equals(args.getProperty(ISDIRECT))) {
            PrintMsg.append(" (Call dcreg directly)");
        }

        return PrintMsg.toString();
    }

    @Override
    protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {

        String study = args.getProperty(STUDY);

        String id = "storescpreg." + study;
        String message = "Can't pre-register " + study;

        if (returnCode == -1) {
            return (new DrWatson(id + ".failed", 1, 0, "FAILED: " + message));
        } else if (returnCode > 0) {
            if ((retry % 10) == 0) {
                return (new DrWatson(id + "." + retry, 1, 0, "ERROR: "
                        + message + " [Retry #" + retry + "]"));
            }
        }
        return (null);
    }

    private String getDeviceResource(Properties args) {
        String deviceResource = args.getProperty(SENDERDEVICE);
        if (null == deviceResource) {
            String senderAddr = args.getProperty(SENDERADDR);
            if ("archive".equals(senderAddr)) {
                deviceResource = "@ARCHIVE";
            } else if (isValSet(senderAddr)) {
                deviceResource = "@UNREGISTERED";
            } else {
                deviceResource = "@LOCAL";
            }
        }
        return deviceResource;
    }

    @Override
    protected String getDisplayName(Properties args) {
        return "Moves DICOM object to repository and start registering";
    }

    @Override
    protected String getProperty(String property, Properties args) {
        if ("1PST".equals(property)) {
            return args.getProperty(STUDY, "Unknown study");
        }
        if ("1PPE".equals(property)) {
            return getDeviceResource(args);
        }
        return super.getProperty(property, args);
    }

    @Override
    protected List<String> getResources(Properties args) {
        ArrayList<String> resources = new ArrayList<String>();
        resources.add("System.DISK");
        resources.add("System.REG.Process." + getDeviceResource(args));

        return resources;
    }
}
