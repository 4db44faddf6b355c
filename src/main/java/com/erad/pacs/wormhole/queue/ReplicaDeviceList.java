package com.erad.pacs.wormhole.queue;

import com.erad.pacs.services.settings.service.toolbox.DeviceSettingException;

/**
 * The replica devices.
 */
public class ReplicaDeviceList {

	public static ReplicaDeviceList get() throws DeviceSettingException {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isReplicaDevice(String id) {
		throw new UnsupportedOperationException("TODO");
	}
}
