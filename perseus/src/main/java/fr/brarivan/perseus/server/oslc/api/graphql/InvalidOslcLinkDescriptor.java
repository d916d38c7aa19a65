/*
 * Mutable bean, built with the default constructor and filled through setters, holding one OSLC
 * link's id, status text, qualified link name, source element details, target title and URL, and
 * two flags. Nothing is validated, so every reference field stays null and both flags stay false
 * until set.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.UUID;

/**
 * Describes an OSLC link and its status, for GraphQL interaction purposes.
 */
public class InvalidOslcLinkDescriptor {
	private UUID id;

	private String status;

	/**
	 * Namespace URI half of the link's qualified name; qnameLocalPart holds the local half, and
	 * the two are set separately.
	 */
	private String qnameNsUri;

	private String qnameLocalPart;

	private String sourceId;

	/**
	 * broken and missing are independent flags; nothing stops both being true, or both false.
	 */
	private boolean broken;

	private boolean missing;

	/**
	 * Label, type name and icon URL of the source element, alongside sourceId; all are plain
	 * strings with no format enforced.
	 */
	private String sourceLabel;

	private String sourceTypeName;

	private String sourceIconURL;

	/**
	 * Target side of the link, kept as a title and a URL string.
	 */
	private String targetTitle;

	private String targetURL;

	public UUID getId() {
		return this.id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getQnameNsUri() {
		return this.qnameNsUri;
	}

	public void setQnameNsUri(String qnameNsUri) {
		this.qnameNsUri = qnameNsUri;
	}

	public String getQnameLocalPart() {
		return this.qnameLocalPart;
	}

	public void setQnameLocalPart(String qnameLocalPart) {
		this.qnameLocalPart = qnameLocalPart;
	}

	public String getSourceId() {
		return this.sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceLabel() {
		return this.sourceLabel;
	}

	public void setSourceLabel(String sourceLabel) {
		this.sourceLabel = sourceLabel;
	}

	public String getSourceTypeName() {
		return this.sourceTypeName;
	}

	public void setSourceTypeName(String sourceTypeName) {
		this.sourceTypeName = sourceTypeName;
	}

	public String getSourceIconURL() {
		return this.sourceIconURL;
	}

	public void setSourceIconURL(String sourceIconURL) {
		this.sourceIconURL = sourceIconURL;
	}

	public String getTargetTitle() {
		return this.targetTitle;
	}

	public void setTargetTitle(String targetTitle) {
		this.targetTitle = targetTitle;
	}

	public String getTargetURL() {
		return this.targetURL;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}

	/**
	 * Flag setters and getters sit after the string accessors; isBroken and isMissing read the two
	 * flags.
	 */
	public void setBroken(boolean broken) {
		this.broken = broken;
	}

	public boolean isBroken() {
		return broken;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}

	public boolean isMissing() {
		return missing;
	}
	
}
