/*
 * Takes a snapshot of the ids of the devices of type R in one read, over a registration connection
 * that is closed afterwards, and answers membership questions from that set. Later changes to the
 * device table are not seen by a list already built.
 */
package com.erad.pacs.wormhole.queue;

import com.erad.pacs.services.settings.service.toolbox.DeviceSettingException;
import com.erad.pacs.store.ConfigDB;
import com.erad.pacs.store.RegistrationDBConnector;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The replica devices: the devices of type R in the device table.
 */
public class ReplicaDeviceList {
	/**
	 * A set, so a device listed twice counts once, and lookups go by id equality.
	 */
	private final Set<String> ids = new HashSet<String>();

	public static ReplicaDeviceList get() throws DeviceSettingException {
		ReplicaDeviceList list = new ReplicaDeviceList();
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			for (ConfigDB.DeviceInfo device : rdbc.cDB().getDevicesOfType("R")) {
				list.ids.add(device.id);
			}
		} catch (SQLException e) {
			throw new DeviceSettingException("Reading the replica devices failed", e);
		}
		return list;
	}

	public boolean isReplicaDevice(String id) {
		return ids.contains(id);
	}
}
