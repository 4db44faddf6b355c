package com.erad.pacs.intracom.cmds;

/**
 * The command that starts the pre-registration of a received object.
 */
public class StartStorescpReg {

	/**
	 * The id of a received object in the STORESCPREG reference counts: where it is stored (mount and
	 * hash, when known), its study and its name.
	 */
	public static String calcStoreRefcountId(String mount, String hash, String study, String file) {
		StringBuilder id = new StringBuilder();
		if (mount != null) {
			id.append(mount).append(':');
		}
		if (hash != null) {
			id.append(hash).append(':');
		}
		return id.append(study).append('/').append(file).toString();
	}
}
