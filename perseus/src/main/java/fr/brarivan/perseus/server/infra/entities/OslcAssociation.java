/*
 * Stores one association for a project: a service provider URI and title, a friend key and
 * free-form JSON options, under a UUID id set through setId. Nothing here generates that id or
 * checks any field.
 */
package fr.brarivan.perseus.server.infra.entities;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;

import java.util.UUID;

public class OslcAssociation extends AbstractMutableEntity<UUID> implements IOslcAssociation {
	private UUID id;
	private String projectId;
	private String serviceProviderURI;
	private String serviceProviderTitle;
	private String friendKey;
	/**
	 * Kept as a Jackson node so options of any shape can be stored; it is null until setOptions is
	 * called.
	 */
	private JsonNode options;
	
	/**
	 * Same as passing true to the one-argument constructor.
	 */
	public OslcAssociation() {
		super(true);
	}
	
	public OslcAssociation(boolean brandNew) {
		super(brandNew);
	}
	
	@Override
	public String getProjectId() {
		return projectId;
	}
	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	@Override
	public String getFriendKey() {
		return friendKey;
	}

	public void setFriendKey(String friendKey) {
		this.friendKey = friendKey;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	@Override
	public String getServiceProviderURI() {
		return serviceProviderURI;
	}

	public void setServiceProviderURI(String serviceProviderURI) {
		this.serviceProviderURI = serviceProviderURI;
	}

	@Override
	public String getServiceProviderTitle() {
		return serviceProviderTitle;
	}

	public void setServiceProviderTitle(String serviceProviderTitle) {
		this.serviceProviderTitle = serviceProviderTitle;
	}

	@Override
	public JsonNode getOptions() {
		return options;
	}

	public void setOptions(JsonNode options) {
		this.options = options;
	}
}
