/*
 * Links a model object, given by project, model id and object uid, to an external resource. The
 * link type is stored as a namespace URI plus a local name, and the setters for those two parts
 * check their input so that getLinkTypeURI can join them. Status is a free string read by isActive
 * and isPending.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import fr.brarivan.perseus.server.dto.URIRef;

import java.net.URI;
import java.util.UUID;

public class MOExtResource extends AbstractMutableEntity<UUID> implements IMOExtResource {
	private UUID id;
	private String projectId;
	private long modelId;
	private String objectUid;
	private String title;
	private UUID extResourceId;
	private String qnameNsUri;
	private String qnameLocalPart;
	private String status;
	private String reverseLinkType;
	
	public MOExtResource() {
		super(true);
	}
	
	public MOExtResource(boolean brandNew) {
		super(brandNew);
	}
	
	@Override
	public UUID getId() {
		return id;
	}
	public void setId(UUID id) {
		this.id = id;
	}
	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	
	/**
	 * Delegates to the inherited ACTIVE_STATUSES collection, so which codes count as active is
	 * decided there.
	 */
	public boolean isActive() {
	    return ACTIVE_STATUSES.contains(this.status);
	}
	
	@Override
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	@Override
	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	@Override
	public String getObjectUid() {
		return objectUid;
	}

	public void setObjectUid(String objectUid) {
		this.objectUid = objectUid;
	}

	@Override
	public UUID getExtResourceId() {
		return extResourceId;
	}

	public void setExtResourceId(UUID extResourceId) {
		this.extResourceId = extResourceId;
	}

	@Override
	public String getQnameNsUri() {
		return qnameNsUri;
	}

	public void setQnameNsUri(String qnameNsUri) {
		// Requires a trailing '/' or '#' so that joining with the local part keeps a separator: a
		// namespace ending in '#' plus 'dependsOn' gives '...#dependsOn'. A null argument throws
		// NullPointerException on endsWith.
		if(!qnameNsUri.endsWith("#") && !qnameNsUri.endsWith("/")) {
			throw new IllegalArgumentException("The link type NsURI must end with a slash '/' or a hash sign '#'.");
		}
		
		this.qnameNsUri = qnameNsUri;
	}

	@Override
	public String getQnameLocalPart() {
		return qnameLocalPart;
	}

	public void setQnameLocalPart(String qnameLocalPart) {
		// Rejects separators so the split between namespace and name stays clear once
		// getLinkTypeURI rebuilds the URI; null throws NullPointerException.
		if(qnameLocalPart.contains("/") || qnameLocalPart.contains("#")) {
			throw new IllegalArgumentException("The link type name must not contain any slash '/' or hash sign '#'.");
		}
		
		this.qnameLocalPart = qnameLocalPart;
	}
	
	@Override
	public String getStatus() {
		return this.status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getReverseLinkType() {
		return reverseLinkType;
	}

	public void setReverseLinkType(String reverseLinkType) {
		this.reverseLinkType = reverseLinkType;
	}

	public void setLinkTypeURI(URIRef uriRef) {
		// The namespace is set first, so if the local name then fails validation, the namespace
		// has already been replaced.
		setQnameNsUri(uriRef.getPrefix());
		setQnameLocalPart(uriRef.getLocalName());
	}
	
	public URI getLinkTypeURI() {
		// Plain string concatenation; URI.create throws IllegalArgumentException if the result is
		// not valid URI syntax.
		return URI.create(this.qnameNsUri + this.qnameLocalPart);
	}
	
	public boolean hasReverseLinkType() {
		// Whitespace-only values count as absent and give false.
		return this.reverseLinkType != null && !this.reverseLinkType.isBlank();
	}
	
	public boolean isPending() {		
	    if (this.status == null) {
	        return false;
	    }
		
		// "P" and "Q" are the pending status codes
		switch(this.status) {
		case "P":
		case "Q":
			return true;
		}
		
		return false;
	}
}
