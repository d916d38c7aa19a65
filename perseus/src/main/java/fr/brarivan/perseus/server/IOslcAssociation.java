package fr.brarivan.perseus.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * This interface describes entities associating a project with an OSLC service provider
 */
public interface IOslcAssociation {

	/**
	 * Association identifier.
	 */
	UUID getId();
	
	void setId(UUID id);
	
	String getProjectId();

	void setProjectId(String projectId);
	
	/**
	 * Key shared with the service provider for this association.
	 */
	String getFriendKey();
	
	void setFriendKey(String friendKey);
	
	String getServiceProviderURI();

	/**
	 * Parameter is named adaptor, but it holds the service provider URI.
	 */
	void setServiceProviderURI(String adaptorURI);
	
	String getServiceProviderTitle();

	void setServiceProviderTitle(String adaptorTitle);
	
	JsonNode getOptions();
	
	/**
	 * Provider-specific settings, kept as raw JSON.
	 */
	void setOptions(JsonNode options);
	
}
