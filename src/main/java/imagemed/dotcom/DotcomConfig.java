/*
 * Answers where this server sits in the hierarchy by joining keys from self.rec with the device
 * table. selfDevice reads SelfId, then the C and P devices through a new database connection on
 * every call, and the other methods build on it or read single self.rec keys. Nothing is cached,
 * so each call rereads the file and the table and sees changes at once. selfDevice and
 * isParentDbOnly throw IMException, while getDevice and selfParent log the failure and return
 * null.
 */
package imagemed.dotcom;

import com.erad.pacs.store.ConfigDB;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The dotcom hierarchy: this server (SelfId in $CONF/self.rec), its parent (the device of type P in
 * the device table) and its children (the devices of type C). Also read from self.rec:
 * ParentDbOnly=yes when the parent keeps only the database of the studies, and LocalOrderStatus,
 * the PbR Status values (space-separated) of orders that stay on this server.
 */
public class DotcomConfig {

	/**
	 * Every lookup rereads the file; a missing file or key gives null through
	 * IMEnv.getConfigProperty.
	 */
	private static String selfRec(String key) {
		return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", key);
	}

	public static DotcomDevice selfDevice() throws IMException {
		String self = selfId();
		if (self == null) {
			throw new IMException("No SelfId in " + IMEnvBase.getEnv("CONF") + "/self.rec");
		}
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			Set<String> children = new HashSet<String>();
			// The connection is closed by try-with-resources once both device lists are read.
			for (ConfigDB.DeviceInfo child : rdbc.cDB().getDevicesOfType("C")) {
				children.add(child.id);
			}
			List<ConfigDB.DeviceInfo> parents = rdbc.cDB().getDevicesOfType("P");
			// Only the first P device is taken as the parent; with none the parent is null, and
			// isParent is false for every id.
			return new DotcomDevice(self, parents.isEmpty() ? null : parents.get(0).id, children);
		} catch (SQLException e) {
			throw new IMException("Reading the dotcom devices failed", e);
		}
	}

	public static DotcomConfig getConfig() {
		return new DotcomConfig();
	}

	/**
	 * This server, its parent or a child; null for other ids.
	 */
	public DotcomDevice getDevice(String id) {
		try {
			DotcomDevice self = selfDevice();
			// id must not be null, since equals is called on it.
			if (id.equals(self.getId())) {
				return self;
			}
			// A parent or child comes back with no parent and an empty child set, because only
			// this server knows its relatives.
			return self.isParent(id) || self.isChild(id) ? new DotcomDevice(id, null, Set.of()) : null;
		} catch (IMException e) {
			Helper.ERRORLOG("DotcomConfig", e.getMessage());
			return null;
		}
	}

	public static boolean isParentDbOnly() throws IMException {
		// Without a parent the flag is ignored, and the value must be exactly lowercase "yes".
		return selfDevice().parent != null && "yes".equals(selfRec("ParentDbOnly"));
	}

	/**
	 * Whether an order of that PbR Status goes up to the parent: unless self.rec lists the Status
	 * in LocalOrderStatus.
	 */
	public static boolean propagateOrdersToParent(String status) {
		String local = selfRec("LocalOrderStatus");
		// Example: with LocalOrderStatus "A  B", the status " B " is trimmed, found among [A, B],
		// and false is returned. A missing key sends every status up.
		return local == null || !Arrays.asList(local.trim().split("\\s+")).contains(status.trim());
	}

	public static String selfParent() {
		try {
			return selfDevice().parent;
		} catch (IMException e) {
			Helper.ERRORLOG("DotcomConfig", e.getMessage());
			return null;
		}
	}

	public static String selfId() {
		return selfRec("SelfId");
	}
}
