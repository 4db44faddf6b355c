/*
 * Pairs a Status with the record text. Content is null whenever the status is not OK, and also for
 * the folder check.
 */
package imagemed.meta;

/**
 * A meta record as read: its status and content.
 */
public class MetaContent {
	private final Status status;
	private final String content;

	public MetaContent(Status status, String content) {
		this.status = status;
		this.content = content;
	}

	public Status getStatus() {
		return status;
	}

	public String getContent() {
		return content;
	}
}
