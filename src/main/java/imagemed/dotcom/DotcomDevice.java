/*
 * Holds one device's id and, for this server only, the parent id and child ids that DotcomConfig
 * built; it also picks the file its archive settings come from.
 */
package imagemed.dotcom;

import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;
import imagemed.util.IMProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

/**
 * A server of the dotcom hierarchy: this one, its parent or a child. Only this server knows its
 * parent and children; the others are known by id alone.
 */
public class DotcomDevice {
	private final String id;
	/**
	 * Package-private so DotcomConfig can read it; null when there is no parent or the device is
	 * not this server.
	 */
	final String parent;
	private final Set<String> children;

	DotcomDevice(String id, String parent, Set<String> children) {
		this.id = id;
		this.parent = parent;
		this.children = children;
	}

	public String getId() {
		return id;
	}

	public boolean isChild(String id) {
		return children.contains(id);
	}

	public boolean isParent(String id) {
		// A null id is never the parent, even when the parent is null.
		return id != null && id.equals(parent);
	}

	/**
	 * The archive settings of the server: ARCHIVE_VAR/archive.cfg for this server, the device's
	 * DICOM_VAR/devices/&lt;id&gt;.cfg for the others; null when there is no such file.
	 */
	public IMProperties getArchiveSettings() {
		// The choice compares with SelfId at call time, not with how the object was built.
		String file = id.equals(DotcomConfig.selfId()) ? IMEnv.ARCHIVE_CONF
				: IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + id + ".cfg";
		IMProperties settings = new IMProperties();
		try {
			// A parse that recReadFromString reports as failed also gives null. A missing file is
			// logged only at debug level.
			return settings.recReadFromString(Files.readString(Paths.get(file))) ? settings : null;
		} catch (IOException e) {
			Helper.DEBUG("DotcomDevice", "no archive settings for " + id + ": " + e);
			return null;
		}
	}
}
