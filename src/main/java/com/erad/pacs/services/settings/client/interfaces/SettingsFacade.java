package com.erad.pacs.services.settings.client.interfaces;

import com.erad.pacs.modules.gwt.descriptors.devices.WebserviceDevice;
import com.erad.pacs.modules.gwt.exception.UserlandException;

import java.util.List;

/**
 * The settings service: the devices.
 */
public interface SettingsFacade {
	/** The name the settings client is handed out under by the Connector. */
	String Caller = "SettingsFacade";

	List<WebserviceDevice> getWebserviceDevices() throws UserlandException;

	WebserviceDevice getDevice(String id) throws UserlandException;
}
