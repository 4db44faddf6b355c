package com.erad.cloud.pacs;

/**
 * Stand-in for the ID-token sign-in service: the real one signs in to the cloud and returns an ID
 * token for the audience. This one signs in nowhere; it hands out a token that names the audience.
 */
public class TokenGenerator {

	public static String generateIdToken(String audience) {
		return "stand-in-id-token." + java.util.Base64.getUrlEncoder().withoutPadding()
				.encodeToString(String.valueOf(audience).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
