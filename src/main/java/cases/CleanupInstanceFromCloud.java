package cases;

import com.erad.cloud.pacs.CloudAccess;
import com.erad.cloud.pacs.CloudDicomStore;
import com.erad.cloud.pacs.TokenGenerator;

import dto.InstanceDeleteNotification;

import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMNetScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;
import imagemed.util.Helper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Deletes one instance from the Cloud DICOM store and posts a study-level delete notification.
 */
public class CleanupInstanceFromCloud extends IMNetScript {
	/**
	 * Appended to the base URL read from INSTANCE_DELETE_OS_NOTIFICATION_URL.
	 */
	private String DELETE_NOTIFICATION_ENDPOINT = "/dhos/publish/object_delete";

	/**
	 * Returns the identifier of the peer being connected to.
	 * 
	 * @param args Script inputs.
	 * 
	 * @return Always "GCP".
	 */
	@Override
	protected String getPeer(Properties args) {
		return "GCP";
	}

	/**
	 * Parse the command line and use the properties object passed in as a second argument
	 * to store the arguments to be processed.
	 * 
	 * @param argv the String[] of arguments as passed on the command line
	 * @param prpArgs the Properties object where the arguments will be stored
	 */
	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		
		if (argv == null) return false;
		
		boolean bReturn = true;

		try {
			GetOpt go = new GetOpt(argv, "s:e:o:g:");
			
			String opt = null;
			
			while (null != (opt = go.getNextOption())) {

				if ("s".equals(opt)) {
					prpArgs.setProperty("study", go.getArgument());
				} else if ("e".equals(opt)) {
					prpArgs.setProperty("series", go.getArgument());
				} else if ("o".equals(opt)) {
					prpArgs.setProperty("object", go.getArgument());
				} else if ("g".equals(opt)) {
					prpArgs.setProperty("gcppath", go.getArgument());
				} else {
					bReturn = false;
				}
			}
			if (0 != go.getError()) {
				bReturn = false;
			}
		} catch (Throwable th) {
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Deletes the instance from the Cloud DICOM store and notifies OS of the deletion.
	 * 
	 * @param prpArgs properties recovered using the parseArguments(...) method
	 * @param retry retry count for this script
	 * 
	 * @return 0 on success, 1 if the Cloud operation failed.
	 */
	@Override
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {

		Helper.INFOLOG("Clean up process started");
		String study = prpArgs.getProperty("study");
		String series = prpArgs.getProperty("series");
		String instance = prpArgs.getProperty("object");
		String dicomStorePath = prpArgs.getProperty("gcppath");
			
		StringBuilder payloadBuilder = new StringBuilder();
		// The notification names the study, not the instance. For example, store path "p" and
		// study "1.2" give "p/dicomWeb/studies/1.2".
		payloadBuilder
			.append(dicomStorePath)
			.append("/dicomWeb/studies/")
			.append(study);

		String payload = payloadBuilder.toString();

		InstanceDeleteNotification notification = new InstanceDeleteNotification();
		notification.setUrl(payload);

		try {
			CloudAccess cloud = new CloudAccess();
			CloudDicomStore dicomStore = cloud.getDicomStoreForStudy(study, dicomStorePath);

			// If the instance is absent, nothing is deleted and the method returns 0; a notification
			// is sent only on a retry, as an earlier attempt may have deleted it and failed to notify.
			if (dicomStore.checkInstanceExist(study, instance)) {
				int statusCode = dicomStore.deleteInstance(study, series, instance);
				// Only 200 or 204 leads to a notification. A 404 is logged and returns 0; any other
				// status returns 1, so the delete is retried.
				if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
					// A failed notification throws into the catch below and returns 1 after the
					// delete has already happened; the retry then finds the instance absent and
					// sends it.
					sendInstanceNotificationToOS(notification.toJsonString());
				} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					Helper.INFOLOG("Instance already deleted from Cloud: study: " + study
					+ ", object: " + instance + ", status code: " + statusCode);
				} else {
					Helper.ERRORLOG("Failed to delete the instance from Cloud: study: " + study
					+ ", object: " + instance + ", status code: " + statusCode);
					return 1;
				}
			} else if (retry > 0) {
				sendInstanceNotificationToOS(notification.toJsonString());
			}
		} catch (Exception e) {
			Helper.ERRORLOG("Failed to delete the instance from Cloud: study: " + study + ", object: "
					+ instance + Helper.throwable2String(e));
			return 1;
		}

		return 0;
	}
	
	private void sendInstanceNotificationToOS(String message) throws IOException {
		String urlString = IMEnvBase.getEnv("INSTANCE_DELETE_OS_NOTIFICATION_URL");
		// The token is generated for the base URL, not the full endpoint URL.
		String idToken = TokenGenerator.generateIdToken(urlString);
		String notifyUrl = String.format("%s%s", urlString, DELETE_NOTIFICATION_ENDPOINT);

		URL url = new URL(notifyUrl);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json; utf-8");
		connection.setRequestProperty("Authorization", "Bearer " + idToken);
		connection.setDoOutput(true);

		// The body is written and the stream closed before getResponseCode, which completes the
		// request.
		try(DataOutputStream out = new DataOutputStream(connection.getOutputStream()) ) {
			byte[] input = message.getBytes("utf-8");
			out.write(input, 0, input.length);
		}

		int responseCode = connection.getResponseCode();
		// Only 200 is accepted. Any other code, including 204, raises an IOException.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			Helper.INFOLOG("Delete Instance notification sent to OS");
		} else {
			throw new IOException("Failed to send notification : Response code " + responseCode);
		}
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Cleanup the DICOM object from Cloud";
	}
	
	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.NET");
		return resources;
	}
}
