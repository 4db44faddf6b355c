/*
 * Loads, changes and queries the store state record of one study kept in its meta folder. load
 * reads the record into memory. modify reloads it, applies the option pairs, and writes it back
 * only when the sorted Key=Value text has changed. The getters see only what the last load or
 * modify brought in, so call one of those first. The routing methods combine the owner and archive
 * keys with the given device's view of its neighbours to tell which server comes next toward the
 * owner or the archive.
 */
package imagemed.util;

import imagemed.dotcom.DotcomConfig;
import imagemed.dotcom.DotcomDevice;
import imagemed.exception.IMException;
import imagemed.meta.Meta;
import imagemed.meta.MetaContent;
import imagemed.meta.Status;

import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The store state of a study: its storestate.rec (Key=Value) in the study's meta folder; a study
 * with no record has an empty state. Keys: ProcessMode; StudyOwner (yes: this server owns the
 * study); OwnerDevice (the device that owns it, NULL for none); ForwardDevices and StagedDevices
 * (space-separated ids); DontEdit; StageState; Retrieved; Folder; ArchiveDevice
 * ("device@server", or a server alone).
 * <p>
 * modify takes option pairs: --processmode m, --owner yes (StudyOwner), --setowner dev
 * (OwnerDevice), --dontedit yes, --stagestate s ("" removes it), --fwddevice dev and --setstaged dev
 * (add the device once), --removedevice dev (from StagedDevices). In mode 0 (the first store of an
 * object) keys the record already has are kept and a new record gets OwnerDevice=NULL unless one is
 * given; in mode 1 the options overwrite.
 * <p>
 * The study top is its owner: this server when StudyOwner=yes, else OwnerDevice. Next to the study
 * top from a server is nobody when it is the top, the owner when that is one of its children, else
 * its parent. The study is archived by the server of ArchiveDevice, else at its top; next to the
 * archive is nobody when that is this server, the archive server when it is a child, else the
 * parent.
 */
public class StoreState {
	static final String RECORD = "storestate.rec";

	private final String study;
	/**
	 * 0 unless setMode is called; it decides whether set keeps existing keys.
	 */
	private int mode;
	private final IMProperties state = new IMProperties();

	public StoreState(String study) {
		this.study = study;
	}

	public void load() throws IMException {
		MetaContent rec = Meta.getMetaDoc(study, RECORD);
		if (rec.getStatus() == Status.ERROR) {
			throw new IMException("Reading the store state of " + study + " failed");
		}
		// Clearing first drops keys that are no longer in the record.
		state.clear();
		state.recReadFromString(rec.getContent());
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean modify(Vector<String> options) throws IMException {
		return modify(null, options);
	}

	/**
	 * Applies the options to the record as it is now.
	 *
	 * @return whether the state changed
	 */
	public boolean modify(Connection db, Vector<String> options) throws IMException {
		load();
		// The sorted text from before the changes is the baseline for detecting a change, and as
		// an empty text it marks a new record.
		String before = state.recWriteToString();
		// Options are read in pairs; a final option without a value is ignored.
		for (int i = 0; i + 1 < options.size(); i += 2) {
			String value = options.get(i + 1);
			switch (options.get(i)) {
			case "--processmode": set("ProcessMode", value); break;
			case "--owner": set("StudyOwner", value); break;
			case "--setowner": set("OwnerDevice", value); break;
			case "--dontedit": set("DontEdit", value); break;
			case "--stagestate": set("StageState", value); break;
			case "--fwddevice": addDevice("ForwardDevices", value); break;
			case "--setstaged": addDevice("StagedDevices", value); break;
			case "--removedevice": removeDevice("StagedDevices", value); break;
			default: throw new IMException("Unknown store state option " + options.get(i));
			}
		}
		// Only a record that was empty before, in mode 0 and with no OwnerDevice given, gets the
		// NULL owner.
		if (mode == 0 && before.isEmpty() && !state.containsKey("OwnerDevice")) {
			state.setProperty("OwnerDevice", "NULL");
		}
		String after = state.recWriteToString();
		// An unchanged record is not written, so options that change nothing cost no write and
		// return false.
		if (before.equals(after)) {
			return false;
		}
		if (!Meta.putMetaDoc(study, RECORD, false, after).exists()) {
			throw new IMException("Writing the store state of " + study + " failed");
		}
		return true;
	}

	private void set(String key, String value) {
		// In mode 0 an existing key is neither overwritten nor removed; in mode 1 an empty or null
		// value removes it, e.g. --stagestate "".
		if (mode == 0 && state.containsKey(key)) {
			return;
		}
		if (value == null || value.isEmpty()) {
			state.remove(key);
		} else {
			state.setProperty(key, value);
		}
	}

	private Set<String> devices(String key) {
		String list = state.getProperty(key, "").trim();
		// A LinkedHashSet keeps the listed order and drops repeats: "A B" plus "B" stays "A B",
		// and plus "C" gives "A B C".
		return new LinkedHashSet<String>(list.isEmpty() ? Set.of() : Arrays.asList(list.split("\\s+")));
	}

	/**
	 * Device lists change in both modes, unlike the single keys handled by set.
	 */
	private void addDevice(String key, String device) {
		Set<String> devices = devices(key);
		devices.add(device);
		state.setProperty(key, String.join(" ", devices));
	}

	private void removeDevice(String key, String device) {
		Set<String> devices = devices(key);
		if (devices.remove(device)) {
			// Removing the last device leaves the key with an empty value; a device that is not
			// listed changes nothing.
			state.setProperty(key, String.join(" ", devices));
		}
	}

	public String getAttribute(String name) {
		return state.getProperty(name);
	}

	public String getAttribute(String name, String defaultValue) {
		return state.getProperty(name, defaultValue);
	}

	public String getNextToArchiveDevice(DotcomDevice self) throws IMException {
		String server = getArchiveServer();
		if (server == null) {
			// Without an archive device the study is archived at its top, so the way to the top is
			// the way to the archive.
			return getNextToStudyTop(self);
		}
		return nextTo(self, server);
	}

	/**
	 * The server of ArchiveDevice; null when the study has none.
	 */
	public String getArchiveServer() {
		String device = getArchiveDevice();
		// With no '@', indexOf gives -1 and the whole value is taken: "dev@srv" and "srv" both
		// give "srv".
		return device == null ? null : device.substring(device.indexOf('@') + 1);
	}

	public String getNextToStudyTop(DotcomDevice self) throws IMException {
		if ("yes".equals(getAttribute("StudyOwner"))) {
			return null;
		}
		// A missing OwnerDevice is not self's id and skips the child check, so the parent is
		// returned.
		return nextTo(self, getAttribute("OwnerDevice"));
	}

	private static String nextTo(DotcomDevice self, String top) {
		if (self.getId().equals(top)) {
			return null;
		}
		if (top != null && self.isChild(top)) {
			return top;
		}
		// self is this server: only this server knows its parent
		return DotcomConfig.selfParent();
	}

	/**
	 * The staged devices and the owner device: the dotcom devices that hold the study.
	 */
	public String[] getDotcomDevices() {
		// getStagedDevices builds a new set, so adding the owner leaves the state unchanged; an
		// owner that is already staged is listed once.
		Set<String> devices = getStagedDevices();
		String owner = getAttribute("OwnerDevice");
		if (owner != null && !"NULL".equals(owner)) {
			devices.add(owner);
		}
		return devices.toArray(new String[0]);
	}

	public Set<String> getStagedDevices() {
		return devices("StagedDevices");
	}

	public String getArchiveDevice() {
		return getAttribute("ArchiveDevice");
	}
}
