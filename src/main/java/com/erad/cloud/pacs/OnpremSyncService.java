package com.erad.cloud.pacs;

/**
 * Asks the on-prem router of a device to forward a study.
 */
public class OnpremSyncService {

	public static boolean forwardStudyFromOnprem(String study, String device, String rules,
			boolean keepSendingUpdates, String routerId) {
		throw new UnsupportedOperationException("TODO");
	}
}
