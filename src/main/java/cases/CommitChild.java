package cases;

import imagemed.taskd.IMScriptContext;

import java.sql.SQLException;

/**
 * Starts the commit child task: the storage commitment of an object is sent to the child host it
 * came from. The task itself belongs to the server-to-server component (intracom).
 */
public class CommitChild {

	static final String COMMIT_CHILD_TASK = "com.erad.pacs.intracom.cmds.CommitChild";

	public static void startCommitChild(IMScriptContext context, String study, String file, String host)
			throws SQLException {
		context.createChildTask("COMMIT_CHILD", COMMIT_CHILD_TASK + " -s \"" + study + "\" -o \"" + file + "\" -H \""
				+ host + "\"");
	}
}
