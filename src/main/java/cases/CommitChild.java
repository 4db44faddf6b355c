package cases;

import imagemed.taskd.IMScriptContext;

import java.sql.SQLException;

/**
 * Sends the storage commitment of an object to the child host it came from.
 */
public class CommitChild {

	public static void startCommitChild(IMScriptContext context, String study, String file, String host)
			throws SQLException {
		throw new UnsupportedOperationException("TODO");
	}
}
