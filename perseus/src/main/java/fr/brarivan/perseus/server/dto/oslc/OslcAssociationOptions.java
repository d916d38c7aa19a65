package fr.brarivan.perseus.server.dto.oslc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represent OSLC association options, when applicable, inside an association context.
 * <p>
 * These are optional pieces of information that can be given by clients when initiating a linking
 * activity.
 * <ul>
 * <li><code>selectionDialogs</code> is a boolean value indicating whether clients have the ability
 * to provide GUI elements such as dialogs allowing to find existing resources to link to. It is
 * <code>true</code> if these elements are available.</li>
 * <li><code>creationDialogs</code> is a boolean value indicating whether clients have the ability
 * to provide GUI elements such as dialogs allowing to create new resources to link to. It is
 * <code>true</code> if these elements are available.</li>
 * <li><code>multipleCreation</code> is a boolean value indicating whether clients have the ability
 * to create new links to several resources at once.</li>
 * <li><code>custom</code> is an optional set of key-value pairs providing additional information to
 * the server. By convention, all keys in this map SHOULD follow the convention to be URIs.</li>
 * <li><code>createdOn</code> is the XSD dateTimeStamp
 * of the creation with timezone information, even if UTC. For instance 2018-01-26T17:01:23Z represents
 * 5:01:23 pm on January 26, 2018, in UTC (indicated by the suffix Z).</li>
 * <li><code>createdBy</code> is the name of the user who performed the link creation.</li>
 * </ul>
 */
public final class OslcAssociationOptions {

	/**
	 * Clients setting this to <code>true</code> signal to the server that they are able to provide
	 * GUI elements such as dialogs allowing to find existing resources to link to.
	 */
	private boolean selectionDialogs;

	/**
	 * Clients setting this to <code>true</code> signal to the server that they are able to provide
	 * GUI elements such as dialogs allowing to create new resources to link to.
	 */
	private boolean creationDialogs;

	/**
	 * Clients setting this to <code>true</code> signal to the server that they are able to create new links to several resources at
	 * once.
	 */
	private boolean multipleCreation;

	/**
	 * Stored as the raw string so Jackson reads and writes it unchanged; the Instant accessors
	 * below are ignored by Jackson and only convert on access.
	 */
	@JsonProperty("createdOn")
	private String createdOn;

	/**
	 * Only this field is serialized; the accessors below are marked ignored so Jackson binds the
	 * field directly.
	 */
	@JsonProperty("createdBy")
	private String createdBy;

	/**
	 * Arbitrary key-value pairs for the server to perform processing and adapt to different
	 * clients. All keys SHOULD follow the URI typing convention.
	 */
	private Map<String, Object> custom = new HashMap<>();

	/**
	 * @return <code>true</code> if clients have the ability to provide GUI elements such as dialogs
	 *         allowing to find existing resources to link to. <code>false</code> otherwise.
	 */
	public boolean isSelectionDialogs() {
		return selectionDialogs;
	}

	/**
	 * @param selectionDialogs
	 *            <code>true</code> signals to the server that clients are able to provide GUI
	 *            elements such as dialogs allowing to find existing resources to link to.
	 *            <code>false</code> indicates otherwise.
	 */
	public void setSelectionDialogs(boolean selectionDialogs) {
		this.selectionDialogs = selectionDialogs;
	}

	/**
	 * @return <code>true</code> if clients have the ability to provide GUI elements such as dialogs
	 *         allowing to create new resources to link to. <code>false</code> otherwise.
	 */
	public boolean isCreationDialogs() {
		return creationDialogs;
	}

	/**
	 * @param creationDialogs
	 *            <code>true</code> signals to the server that clients are able to provide GUI
	 *            elements such as dialogs allowing to create new resources to link to.
	 *            <code>false</code> indicates otherwise.
	 */
	public void setCreationDialogs(boolean creationDialogs) {
		this.creationDialogs = creationDialogs;
	}

	/**
	 * @return <code>true</code> if clients have the ability to create links to several resources at once.
	 *         <code>false</code> otherwise.
	 */
	public boolean isMultipleCreation() {
		return multipleCreation;
	}

	/**
	 * @param multipleCreation
	 *            <code>true</code> signals to the server that clients have the ability to create
	 *            links to several resources at once. <code>false</code> otherwise.
	 */
	public void setMultipleCreation(boolean multipleCreation) {
		this.multipleCreation = multipleCreation;
	}

	/**
	 * @return The custom key-value pairs for application specific options.
	 */
	public Map<String, Object> getCustom() {
		return custom;
	}

	/**
	 * @param custom
	 *            The custom key-value pairs for application specific options.
	 */
	public void setCustom(Map<String, Object> custom) {
		this.custom = custom;
	}

	@JsonIgnore
	public Instant getCreatedOn() {
		// A missing date is reported as null rather than as an error.
		if (createdOn == null) {
			return null;
		}

		// Parsing happens on every call, so a malformed value received from a client is only
		// detected here, not during deserialization.
		try {
			return Instant.parse(createdOn);
		} catch (DateTimeParseException e) {
			// Rethrown unchecked because the bad value is stored state; the message keeps the
			// original text for diagnosis.
			throw new IllegalStateException("Invalid creation date: " + createdOn, e);
		}
	}

	@JsonIgnore
	public void setCreatedOn(Instant instant) {
		// Instant.toString gives ISO-8601 in UTC with a Z suffix, e.g. 2018-01-26T17:01:23Z, which
		// Instant.parse reads back to the same instant.
		this.createdOn = instant == null ? null : instant.toString();
	}
	
	@JsonIgnore
	public String getCreatedBy() {
		return createdBy;
	}
	
	@JsonIgnore
	public void setCreatedBy(String name) {
		this.createdBy = name;
	}


}
