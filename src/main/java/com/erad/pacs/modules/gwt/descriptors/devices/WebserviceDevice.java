package com.erad.pacs.modules.gwt.descriptors.devices;

/**
 * A webservice device: where registration notices go.
 */
public class WebserviceDevice {
	private final String id;
	private final String url;
	private final boolean objectRegister;

	public WebserviceDevice(String id, String url, boolean objectRegister) {
		this.id = id;
		this.url = url;
		this.objectRegister = objectRegister;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public boolean isObjectRegister() {
		return objectRegister;
	}
}
