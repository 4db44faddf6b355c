/*
 * Drives StoreState for study 1.2.3: load reads the saved record and modify applies command-line
 * style options under the mode set first. modify returns whether the record changed, and a second
 * StoreState loads what the first saved. getNextToStudyTop picks a device from the owner and from
 * the device types in the targets table.
 */
package imagemed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import imagemed.dotcom.DotcomConfig;

import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestEnv;

class StoreStateTest {

	@BeforeEach
	void reset() throws Exception {
		TestEnv.reset();
	}

	/**
	 * The mode must be set before modify, since it decides whether options overwrite existing
	 * values.
	 */
	private static boolean modify(StoreState state, int mode, String... options) throws Exception {
		state.setMode(mode);
		return state.modify(new Vector<String>(List.of(options)));
	}

	@Test
	void optionsChangeTheRecord() throws Exception {
		StoreState state = new StoreState("1.2.3");
		state.load();
		assertNull(state.getAttribute("ProcessMode"));
		// With no owner option, OwnerDevice is still written, as the text "NULL".
		assertTrue(modify(state, 0, "--processmode", "Process", "--fwddevice", "D1"));
		assertEquals("NULL", state.getAttribute("OwnerDevice"));
		// mode 0 keeps what is there; list options add once
		assertFalse(modify(state, 0, "--processmode", "Other", "--fwddevice", "D1"));
		// Mode 1 overwrites ProcessMode and appends D2 to make "D1 D2". Owner C1 joins staged P1
		// and C2 among the dotcom devices.
		assertTrue(modify(state, 1, "--processmode", "Other", "--setowner", "C1", "--fwddevice", "D2",
				"--setstaged", "P1", "--setstaged", "C2", "--stagestate", "Staged"));
		StoreState read = new StoreState("1.2.3");
		read.load();
		assertEquals("Other", read.getAttribute("ProcessMode"));
		assertEquals("D1 D2", read.getAttribute("ForwardDevices"));
		assertEquals(Set.of("P1", "C2", "C1"), Set.of(read.getDotcomDevices()));
		// --removedevice takes P1 out of the staged set, and an empty --stagestate removes the
		// attribute instead of storing "".
		assertTrue(modify(read, 1, "--removedevice", "P1", "--stagestate", ""));
		assertEquals(Set.of("C2"), read.getStagedDevices());
		assertNull(read.getAttribute("StageState"));
	}

	@Test
	void nextToStudyTop() throws Exception {
		TestEnv.device("P1", "P", "10.0.0.1", "P1", 104, null);
		TestEnv.device("C1", "C", "10.0.0.2", "C1", 104, null);
		StoreState state = new StoreState("1.2.3");
		modify(state, 1, "--setowner", "C1");
		// Owner C1 is a C device in targets and is returned. Owner OTHER is not there, which gives
		// the P device P1 instead.
		assertEquals("C1", state.getNextToStudyTop(DotcomConfig.selfDevice()));
		modify(state, 1, "--setowner", "OTHER");
		assertEquals("P1", state.getNextToStudyTop(DotcomConfig.selfDevice()));
		modify(state, 1, "--owner", "yes");
		// With --owner yes the answer is null; with P1 deleted from targets and --owner no, it is
		// also null.
		assertNull(state.getNextToStudyTop(DotcomConfig.selfDevice()));
		TestEnv.sql("DELETE FROM targets WHERE ID = 'P1'");
		modify(state, 1, "--owner", "no");
		assertNull(state.getNextToStudyTop(DotcomConfig.selfDevice()));
	}
}
