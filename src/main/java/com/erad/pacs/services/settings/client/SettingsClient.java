package com.erad.pacs.services.settings.client;

import com.erad.pacs.modules.gwt.descriptors.devices.WebserviceDevice;
import com.erad.pacs.modules.gwt.exception.UserlandException;
import com.erad.pacs.services.settings.client.interfaces.SettingsFacade;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the devices, read from the device table: webservice devices are of type W, with
 * their URL and OBJREGISTER (Y: they are told of each registered object).
 */
public class SettingsClient implements SettingsFacade {

	@Override
	public List<WebserviceDevice> getWebserviceDevices() throws UserlandException {
		return query("TYPE = 'W' ORDER BY ID", null);
	}

	@Override
	public WebserviceDevice getDevice(String id) throws UserlandException {
		List<WebserviceDevice> devices = query("TYPE = 'W' AND ID = ?", id);
		return devices.isEmpty() ? null : devices.get(0);
	}

	private List<WebserviceDevice> query(String where, String id) throws UserlandException {
		List<WebserviceDevice> devices = new ArrayList<WebserviceDevice>();
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance();
				PreparedStatement ps = rdbc.nativeDB().prepareStatement(
						"SELECT ID, URL, OBJREGISTER FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE " + where)) {
			if (id != null) {
				ps.setString(1, id);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					devices.add(new WebserviceDevice(rs.getString(1), rs.getString(2), "Y".equals(rs.getString(3))));
				}
			}
		} catch (SQLException e) {
			throw new UserlandException("Reading the webservice devices failed", e);
		}
		return devices;
	}
}
