package com.erad.pacs.store;

import com.erad.pacs.modules.gwt.descriptors.devices.DicomService;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device table (TARGETTBL) and the device services table (DEVSERVTBL).
 */
public class ConfigDB {

	/**
	 * One row of the device table.
	 */
	public static class DeviceInfo {
		public final String id;
		/** P parent, C child, D DICOM device, R replica, W webservice device. */
		public final String dt;
		public final String address;
		public final String aeTitle;
		public final int port;

		DeviceInfo(ResultSet rs) throws SQLException {
			id = rs.getString("ID");
			dt = rs.getString("TYPE");
			address = rs.getString("ADDRESS");
			aeTitle = rs.getString("AETITLE");
			port = rs.getInt("PORT");
		}
	}

	private final Connection connection;

	ConfigDB(Connection connection) {
		this.connection = connection;
	}

	private static String targets() {
		return IMEnvBase.getEnv("TARGETTBL");
	}

	/**
	 * Whether any device has the storage commitment service.
	 */
	public boolean haveComU() throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT 1 FROM " + IMEnvBase.getEnv("DEVSERVTBL") + " WHERE SERVICE = ? LIMIT 1")) {
			ps.setString(1, DicomService.ComU.getServiceCode());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	public boolean isChild(String id) throws SQLException {
		DeviceInfo di = queryDevice("ID = ?", id, null);
		return di != null && "C".equals(di.dt);
	}

	public String getRouterId(String id) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT DEVROUTERID FROM " + targets() + " WHERE ID = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public DeviceInfo getDeviceIDandType(String address, String aeTitle) throws IMException {
		try {
			return queryDevice("ADDRESS = ? AND AETITLE = ?", address, aeTitle);
		} catch (SQLException e) {
			throw new IMException("Device lookup for " + address + ":" + aeTitle + " failed", e);
		}
	}

	public DeviceInfo getDeviceInfo(String id) throws IMException {
		try {
			return queryDevice("ID = ?", id, null);
		} catch (SQLException e) {
			throw new IMException("Device lookup for " + id + " failed", e);
		}
	}

	/**
	 * The devices of one type, in ID order.
	 */
	public List<DeviceInfo> getDevicesOfType(String type) throws SQLException {
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + targets() + " WHERE TYPE = ? ORDER BY ID")) {
			ps.setString(1, type);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					devices.add(new DeviceInfo(rs));
				}
			}
		}
		return devices;
	}

	public Set<String> getDeviceServices(String id) throws IMException {
		Set<String> services = new HashSet<String>();
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT SERVICE FROM " + IMEnvBase.getEnv("DEVSERVTBL") + " WHERE DEVID = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					services.add(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			throw new IMException("Service lookup for " + id + " failed", e);
		}
		return services;
	}

	private DeviceInfo queryDevice(String where, String first, String second) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + targets() + " WHERE " + where)) {
			ps.setString(1, first);
			if (second != null) {
				ps.setString(2, second);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new DeviceInfo(rs) : null;
			}
		}
	}
}
