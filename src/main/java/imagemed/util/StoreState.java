package imagemed.util;

import imagemed.dotcom.DotcomDevice;
import imagemed.exception.IMException;

import java.sql.Connection;
import java.util.Set;
import java.util.Vector;

/**
 * The store state of a study: its storestate.rec in the study's meta folder.
 */
public class StoreState {
	private final String study;
	private int mode;

	public StoreState(String study) {
		this.study = study;
	}

	public void load() throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean modify(Vector<String> options) throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean modify(Connection db, Vector<String> options) throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public String getAttribute(String name) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getAttribute(String name, String defaultValue) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getNextToArchiveDevice(DotcomDevice self) throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public String getArchiveServer() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getNextToStudyTop(DotcomDevice self) throws IMException {
		throw new UnsupportedOperationException("TODO");
	}

	public String[] getDotcomDevices() {
		throw new UnsupportedOperationException("TODO");
	}

	public Set<String> getStagedDevices() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getArchiveDevice() {
		throw new UnsupportedOperationException("TODO");
	}
}
