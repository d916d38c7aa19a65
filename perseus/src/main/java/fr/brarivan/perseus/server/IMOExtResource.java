package fr.brarivan.perseus.server;

import fr.brarivan.perseus.server.dto.URIRef;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * This interface describes links between model objects and external resources
 */
public interface IMOExtResource {
	
	/** Model object has been created on provider */
	String STATUS_SUCCESS = "S";
	
	/** Model object has been created locally but not on provider */
	String STATUS_LOCAL = "L";

	/** Model object is in pending remote creation state */
	String STATUS_PENDING_REMOTE_CREATION = "P";

	/** Model object is in pending remote delete state */
	String STATUS_PENDING_REMOTE_DELETE = "Q";

	/**
	 * Local deletion; not part of ACTIVE_STATUSES.
	 */
	String STATUS_LOCAL_DELETE = "D";
	
	/**
	 * Deleted; not part of ACTIVE_STATUSES.
	 */
	String STATUS_DELETED = "E";
	
	/**
	 * Only LOCAL, PENDING_REMOTE_CREATION and SUCCESS count as active; both delete states do not.
	 */
	List<String> ACTIVE_STATUSES = Arrays.asList(
			STATUS_LOCAL,
			STATUS_PENDING_REMOTE_CREATION,
			STATUS_SUCCESS);

	UUID getId();
	
	void setId(UUID id);
	
	String getTitle();

	void setTitle(String title);

	/**
	 * True when the status is one of ACTIVE_STATUSES.
	 */
	boolean isActive();

	String getProjectId();

	void setProjectId(String projectId);

	long getModelId();
	
	void setModelId(long modelId);
	
	String getObjectUid();
	
	void setObjectUid(String objectId);
	
	UUID getExtResourceId();
	
	void setExtResourceId(UUID relExtResourceId);
	
	String getQnameNsUri();
	
	void setQnameNsUri(String qnameNsUri);
	
	String getQnameLocalPart();
	
	void setQnameLocalPart(String qnameLocalPart);

	String getStatus();

	void setStatus(String status);

	String getReverseLinkType();

	void setReverseLinkType(String reverseLinkType);

	/**
	 * Takes a URIRef but the getter returns a java.net.URI.
	 */
	void setLinkTypeURI(URIRef linkTypeURIRef);

	URI getLinkTypeURI();

	boolean hasReverseLinkType();

	/**
	 * Pending covers the remote creation and remote delete states.
	 */
	boolean isPending();

}
