package dto;

/**
 * The delete notification of an instance, sent as JSON.
 */
public class InstanceDeleteNotification {
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	public String toJsonString() {
		throw new UnsupportedOperationException("TODO");
	}
}
