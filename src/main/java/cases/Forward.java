/*
 * Forwards one or more studies, given by id, to a target device given by host id, as a task
 * script. Command-line options are parsed into a Properties bag, and runCommand reads that bag
 * back. It looks up whether the target has a router id in the target table. If it does, each study
 * is sent through OnpremSyncService. If not, the studies go to StudyForwarder: a multi-study call
 * when there are several, and a single-study call with optional rules otherwise. cleanup removes
 * the per-study reference named "forward_" plus the host id, and the other methods give display
 * text, properties and resource names.
 */
package cases;

import com.erad.cloud.pacs.OnpremSyncService;
import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;
import com.erad.pacs.store.EPDBConnector;
import com.erad.pacs.store.RegistrationDBConnector;
import com.erad.pacs.store.SmartPreparedStatement;

import imagemed.dcprocessing.StudyForwarder;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.ReferenceCounter;
import imagemed.util.StoreState;
import imagemed.util.Syslog;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Forward extends IMScript {

    static Syslog operLogger = new Syslog("Forward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    
    /**
     * Maps -s to studies, -H to hostid, -t to logTime, -r to rules and -u to user, and -k sets
     * sendUpdates to "true". Returns false on a null argv, an unknown option, a GetOpt error or
     * any throwable.
     */
    protected boolean parseArguments(String argv[], Properties prpArgs) {
	if (argv == null) {
	    return false;
	}

	boolean bReturn = true;
	try {
	    GetOpt go = new GetOpt(argv, "H:t:u:s:r:k");
	    String opt = null;
	    while (null != (opt = go.getNextOption())) {
		if ("s".equals(opt)) {
		    prpArgs.setProperty("studies", go.getArgument());
		} else if ("H".equals(opt)) {
		    prpArgs.setProperty("hostid", go.getArgument());
		} else if ("t".equals(opt)) {
		    prpArgs.setProperty("logTime", go.getArgument());
		} else if ("r".equals(opt)) {
		    // Repeated -r options are joined with spaces, so "-r a -r b" gives "a b", which
		    // runCommand splits back into tokens.
		    String curRules = prpArgs.getProperty("rules");
		    if (curRules == null) {
			prpArgs.setProperty("rules", go.getArgument());
		    } else {
			prpArgs.setProperty("rules",curRules+" "+go.getArgument());
		    }
		} else if ("u".equals(opt)) {
		    prpArgs.setProperty("user", go.getArgument());
		} else if ("k".equals(opt)) {
		    prpArgs.setProperty("sendUpdates", "true");
		} else {
		    bReturn = false;
		}
	    }
	    if (0 != go.getError()) {
		bReturn = false;
	    }
	} catch (Throwable th) {
	    bReturn = false;
	}
	return bReturn;
    }
        
    /**
     * Returns 0 on success and -1 on failure. Any throwable is logged at level 3 and also yields
     * -1.
     */
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
	boolean bResult = false;

	try {
	    String studies = prpArgs.getProperty("studies");
	    String hostid = prpArgs.getProperty("hostid");
	    String user = prpArgs.getProperty("user");
	    String rules = prpArgs.getProperty("rules");
	    // Only the exact string "true" turns updates on, so an absent property means false.
	    boolean keepSendingUpdates = "true".equals(prpArgs.getProperty("sendUpdates"));
	    Helper.DEBUG("Forward task, rules:"+rules);
   
	    // check if the target (hostId) is onprem router based
        String routerId = getTargetRouterID(hostid);
        // A null or blank router id means the target is not reached through a router.
        boolean isRouterIdAvailable = routerId != null && !routerId.isBlank();
        Vector<String> vStudies = new Vector<>();
        // Studies are separated by whitespace. A null studies property makes this constructor
        // throw, which the outer handler turns into -1.
        StringTokenizer st = new StringTokenizer(studies);
        while (st.hasMoreTokens()) {
            vStudies.add(st.nextToken());
        }
	    
	    // With several studies, rules are passed only on the router path; the StudyForwarder
	    // multi-study call gets none.
	    if (vStudies.size() > 1) {
            if (isRouterIdAvailable) {
                bResult = forwardStudiesToRouterDevice(vStudies, hostid, rules, keepSendingUpdates, routerId);
            } else {
            	bResult = StudyForwarder.forwardStudies(null, context, vStudies, hostid, user, keepSendingUpdates, false, false);
            }
	    } else {
            // These checked exceptions are logged and swallowed, which leaves bResult false, so
            // the task returns -1.
            try {
            if (isRouterIdAvailable) {
                    bResult = forwardStudiesToRouterDevice(vStudies, hostid, rules, keepSendingUpdates, routerId);
                } else {
                    // vRules stays null when no -r was given, rather than becoming an empty
                    // vector.
                    Vector<String> vRules = null;
                    if (rules != null) {
                        vRules = new Vector<String>();
                        StringTokenizer stRules = new StringTokenizer(rules);
                        while (stRules.hasMoreTokens()) {
                        vRules.add(stRules.nextToken());
                        }
                    }
                    // This branch handles zero or one study token, so the raw studies string is
                    // passed unchanged.
                    bResult = StudyForwarder.forwardStudy(getTaskdSession(), context, studies, hostid, user, keepSendingUpdates, vRules, false);
                }
            } catch (InvalidKeyException | SessionException | KeyStoreException 
            		| NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException | SignatureException | IOException e) {
                Helper.defaultCatch(e);
            }
	    }
	} catch (Throwable th) {
	    operLogger.syslog(3, "Exception: "+Helper.throwable2String(th));
	    Helper.DEBUG("Run command exception:"+th.getMessage());
	    return -1;
	}

	return bResult ? 0: -1;
    }
    
    /**
     * Tokenizes the same studies string as runCommand. For example, studies "1.2 1.3" with hostid
     * "7" removes the reference "forward_7" from both studies in STUDYDB, and try-with-resources
     * closes the connector afterwards.
     */
    protected void cleanup(Properties args) {
	//remove reference count
	String studies = args.getProperty("studies");
	String hostid = args.getProperty("hostid");
	
	StringTokenizer st = new StringTokenizer(studies);
	try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
	    while (st.hasMoreTokens()) {
		String study = st.nextToken();
		ReferenceCounter.removeReference(rdbc.nativeDB(), "STUDYDB",
						study,"forward_"+hostid);
	    }
	}
    }
    
    protected String getDisplayName(Properties args) {
	return "Forwards study to DICOM device";
    }
    
    /**
     * "1PST" maps to studies and "1PPE" to hostid, each with a fallback text. Any other key is
     * delegated to the parent.
     */
    protected String getProperty(String property, Properties args) {
	if ("1PST".equals(property)) {
	    return args.getProperty("studies", "Unknown study");
	} else if ("1PPE".equals(property)) {
	    return args.getProperty("hostid", "Unknown peer");
	} 
	return super.getProperty(property,args);
    }
    
    protected List<String> getResources(Properties args) {
	ArrayList<String> resources = new ArrayList<>();
	resources.add("System.CPU");
	resources.add("System.DISK");
	return resources;
    }
    
    /**
     * Any rules make the label "Partial forward", for example "Partial forward 1.2 to 7".
     */
    protected String toPrintString(Properties args) {
	String studies = args.getProperty("studies");
	String hostid = args.getProperty("hostid");
	String rules = args.getProperty("rules");
	String strFwd = rules == null ? "Forward" : "Partial forward";
	return strFwd+" "+studies+" to "+hostid;
    }

	//fetch the routerId for target
	private String getTargetRouterID(String hostId) {
		// The table name comes from the TARGETTBL environment value, so only the id is bound as a
		// parameter.
		String targetTable = IMEnvBase.getEnv("TARGETTBL");
		String query = "SELECT DEVROUTERID FROM "+targetTable+" WHERE ID =?";
		String routerId = null;
        Helper.DEBUG("query:" +query);
        try {
        	SmartPreparedStatement sps = EPDBConnector.getCachedSpsWithParams(query);
    		sps.setStringArg(1, hostId);
    		ResultSet rs =  sps.executeQuery();
    		// Only the first matching row is read. The result stays null when no row matches or
    		// the query throws SQLException, which is logged.
    		if(rs.next()) {
                Helper.DEBUG("Router id is ->" + rs.getString(1));
    			routerId = rs.getString("DEVROUTERID");
    		}
        } catch (SQLException e) {
			 Helper.defaultCatch(e);
        }
        return routerId;
	}
	
	//forward the studies to the device through its onprem router
	private boolean forwardStudiesToRouterDevice(Vector<String> studies, String deviceId, String rules, boolean keepSendingUpdates, String routerId) {
		// Starts true, and a failed forward sets it false while the loop goes on with the next
		// study. An exception from StoreState instead returns false at once and skips the
		// remaining studies.
		boolean bResult = true;
    	for(Iterator<String> iter = studies.iterator(); iter.hasNext(); )  {
    		String study = iter.next();
    		if (keepSendingUpdates) {
    		    IMEnv.debugLog("Keep Sending Updates to " + deviceId + " for " + study);
    		    try
    		    {
    			    StoreState storestate = new StoreState(study);
    			    // The saved state must be loaded before ForwardDevices is checked, so that a
    			    // device is added only once.
    			    storestate.load();
    			    boolean needAdd = true;
    			    String fwdDevices = storestate.getAttribute("ForwardDevices");
    			    if (fwdDevices != null) {
    			    	StringTokenizer st = new StringTokenizer(fwdDevices);
        			    while (st.hasMoreTokens()) {
        				    // Compares the device id exactly against each whitespace-separated
        				    // entry of the list.
        				    if (deviceId.equals(st.nextToken())) {
        					   needAdd = false;
        				    }
    				    }
    			    }
    			    if (needAdd) {
    				    IMEnv.debugLog(deviceId + " needs to be added to ForwardDevices for " + studies);
    				    Vector<String> mod = new Vector<String>();
    				    mod.add("--fwddevice");
    				    mod.add(deviceId);
    				    // Records the device through a "--fwddevice" modification of the study
    				    // state before the study is forwarded.
    				    storestate.modify(mod);
    			    }
    		    }
    		    catch (IMException imEx)
    		    {
    		    	Helper.defaultCatch(imEx);
    			    return false;
    		    }
    		    catch (Exception ioEx)
    		    {
    		    	Helper.defaultCatch(ioEx);
    			    return false;
    		    }
    		}
    		boolean forwardStudy = OnpremSyncService.forwardStudyFromOnprem(study, deviceId, rules, keepSendingUpdates, routerId);
    		if(!forwardStudy) {
    			bResult = false;
    		}
    	}
    	return bResult;
	}	
}
