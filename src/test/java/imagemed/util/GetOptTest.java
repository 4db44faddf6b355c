/*
 * Checks GetOpt's getopt-style walk over the words, driven by getNextOption until it gives null. A
 * letter followed by ':' in the spec takes an argument, from the rest of its word or from the next
 * word.
 */
package imagemed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GetOptTest {

	private static List<String> parse(GetOpt go) {
		List<String> seen = new ArrayList<String>();
		String opt;
		while ((opt = go.getNextOption()) != null) {
			seen.add(go.getArgument() == null ? opt : opt + "=" + go.getArgument());
		}
		return seen;
	}

	@Test
	void lettersFlagsAndArguments() {
		// "-fs" groups two letters, so s takes the next word "1.2" and "-oCT.1" carries its
		// argument inline. After "--", "-H" is not read as an option.
		GetOpt go = new GetOpt(new String[] {"-fs", "1.2", "-oCT.1", "-E", "--", "-H", "x"}, "fs:o:H:E");
		assertEquals(List.of("f", "s=1.2", "o=CT.1", "E"), parse(go));
		assertEquals(0, go.getError());
	}

	@Test
	void unknownLetterAndMissingArgumentAreReported() {
		GetOpt go = new GetOpt(new String[] {"-Z", "-s"}, "s:");
		// The unknown -Z and the -s that has no following word each give "?" and add one to the
		// error count. A first word without '-' ends the walk at once.
		assertEquals(List.of("?", "?"), parse(go));
		assertEquals(2, go.getError());
		assertNull(new GetOpt(new String[] {"word"}, "s:").getNextOption());
	}
}
