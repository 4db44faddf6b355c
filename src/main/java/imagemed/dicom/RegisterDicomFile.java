/*
 * Builds a Dcreg command line from the object's options and hands it to the task context as a
 * child DCREG task of type JavaClass, passing delta through unchanged.
 */
package imagemed.dicom;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.services.usermanager.client.Session;

import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;

/**
 * Starts the registration (dcreg) of a received object: the DCREG task, which belongs to the
 * registration component.
 */
public class RegisterDicomFile {

	public static void startDcreg(Session session, IMScriptContext context, String study, String file,
			String storage, boolean reindex, String receivedFrom, boolean isDirect, boolean isFromObsolete,
			String delta, boolean hasPixels, String studyDate, boolean wormhole, String storePath) {
		// The command starts with CASES_HOME converted for a Java task, followed by .Dcreg.
		StringBuilder cmd = new StringBuilder(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
		// Study and file are always present and quoted; options with values follow only when set,
		// and the flags come last.
		cmd.append(".Dcreg -s \"").append(study).append("\" -f \"").append(file).append('"');
		append(cmd, "-m", storage);
		append(cmd, "-H", receivedFrom);
		append(cmd, "-D", studyDate);
		append(cmd, "-g", storePath);
		// Each true flag adds one switch, so reindex and hasPixels give " -r -p".
		cmd.append(reindex ? " -r" : "").append(isDirect ? " -d" : "").append(isFromObsolete ? " -o" : "")
				.append(hasPixels ? " -p" : "").append(wormhole ? " -W" : "");
		context.createChildTask("DCREG", cmd.toString(), TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal),
				TaskCollapseType.Normal, delta);
	}

	private static void append(StringBuilder cmd, String option, String value) {
		// Null and empty values are both skipped, so an empty quoted option never appears.
		if (value != null && !value.isEmpty()) {
			cmd.append(' ').append(option).append(" \"").append(value).append('"');
		}
	}
}
