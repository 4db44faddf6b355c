package com.erad.cloud.pacs;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the on-prem router of a device to forward a study: POST ONPREM_ROUTER_URL/router/forward with
 * an ID token and the JSON body {"study", "device", "rules", "routerId", "keepSendingUpdates"}; the
 * rules are the router's filter, e.g. "object:CT.1.2.3 object:PbR.1.2.4".
 */
public class OnpremSyncService {
	static final String FORWARD_ENDPOINT = "/router/forward";

	/**
	 * @return true when the router accepted the request (HTTP 2xx)
	 */
	public static boolean forwardStudyFromOnprem(String study, String device, String rules,
			boolean keepSendingUpdates, String routerId) {
		String base = IMEnvBase.getEnv("ONPREM_ROUTER_URL");
		String body = "{\"study\":" + Json.quote(study) + ",\"device\":" + Json.quote(device) + ",\"rules\":"
				+ Json.quote(rules) + ",\"routerId\":" + Json.quote(routerId) + ",\"keepSendingUpdates\":"
				+ keepSendingUpdates + "}";
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + FORWARD_ENDPOINT).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json; utf-8");
			c.setRequestProperty("Authorization", "Bearer " + TokenGenerator.generateIdToken(base));
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = c.getResponseCode();
			c.disconnect();
			Helper.DEBUG("OnpremSyncService", "forward " + body + " to router " + routerId + ": HTTP " + code);
			return code / 100 == 2;
		} catch (IOException e) {
			Helper.ERRORLOG("OnpremSyncService", "forward of " + study + " to " + device + " through router "
					+ routerId + " failed: " + e.getMessage());
			return false;
		}
	}
}
