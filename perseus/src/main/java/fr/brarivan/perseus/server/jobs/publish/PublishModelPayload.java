package fr.brarivan.perseus.server.jobs.publish;

import fr.brarivan.perseus.server.jobs.AbstractJobPayload;

/**
 * Result of a model publication: the model's uid and URL, and what happened to it (e.g. "UPDATED",
 * "DELETED").
 */
public class PublishModelPayload extends AbstractJobPayload {

	private long uid;
	private String url;
	private String status;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
