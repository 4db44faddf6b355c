package com.erad.pacs.services.settings.service.toolbox;

/**
 * The settings of a device could not be read.
 */
public class DeviceSettingException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceSettingException(String message, Throwable cause) {
		super(message, cause);
	}
}
