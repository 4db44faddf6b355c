/*
 * Checks ReferenceCounter against the refcounts table, reading CNT for each holder of one STUDYDIR
 * id through TestEnv.query. addReference counts up, createReference leaves an existing row at its
 * count, and removeReference counts down and deletes the row at zero. The overload that opens its
 * own connection returns true even for a holder that never had a row.
 */
package imagemed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.erad.pacs.store.RegistrationDBConnector;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestEnv;

class ReferenceCounterTest {

	@BeforeEach
	void setUp() throws Exception {
		TestEnv.reset();
	}

	private static List<String> count(String holder) throws Exception {
		// An empty list means no row for the holder; otherwise it holds the single count as text.
		return TestEnv.query("SELECT CNT FROM refcounts WHERE TYPE = 'STUDYDIR' AND ID = '1.2' AND HOLDER = ?", holder);
	}

	@Test
	void holdersCountUpAndGoWithTheirLastReference() throws Exception {
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			ReferenceCounter.addReference(rdbc.nativeDB(), "STUDYDIR", "1.2", "file");
			ReferenceCounter.addReference(rdbc.nativeDB(), "STUDYDIR", "1.2", "file");
			// Called twice, createReference leaves child_C1 at 1, where the two addReference calls
			// gave file 2.
			ReferenceCounter.createReference(rdbc.nativeDB(), "STUDYDIR", "1.2", "child_C1");
			ReferenceCounter.createReference(rdbc.nativeDB(), "STUDYDIR", "1.2", "child_C1");
			assertEquals(List.of("2"), count("file"));
			assertEquals(List.of("1"), count("child_C1"));

			ReferenceCounter.removeReference(rdbc.nativeDB(), "STUDYDIR", "1.2", "file");
			assertEquals(List.of("1"), count("file"));
		}
		// This runs after the connection above is closed, with the overload that takes no
		// connection. It takes file from 1 to 0, and the row goes.
		assertTrue(ReferenceCounter.removeReference("STUDYDIR", "1.2", "file"));
		assertTrue(count("file").isEmpty());
		assertTrue(ReferenceCounter.removeReference("STUDYDIR", "1.2", "never_there"));
		// Removing other holders leaves child_C1's row and count as they were.
		assertEquals(List.of("1"), count("child_C1"));
	}
}
