package fr.brarivan.perseus.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * This interface describes OSLCConfiguration entities
 */
public interface IExtConfiguration {

	/**
	 * Returns the configuration identifier.
	 * It matches the URI query parameter 'oslc.configuration'
	 * or 'oslc_config.context', depending on server settings.
	 * @return the identifier
	 */
	UUID getId();
	
	/**
	 * Sets the configuration identifier result
	 * @param id the identifier
	 */
	void setId(UUID id);
	
	/**
	 * Returns the owning project identifier
	 * Note that OSLC resources can potentially access
	 * all project's content
	 * @return an identifier
	 */
	String getProjectId();

	/**
	 * Sets the owning project identifier
	 * Note that OSLC resources can potentially access
	 * all project's content
	 * @param projectId
	 */
	void setProjectId(String projectId);

	/**
	 * Returns the reference target uri
	 * @return a URI
	 */
	String getUri();
	
	/**
	 * Sets the reference target URI
	 * This is used to match the configuration
	 * to a native {@link IModelObject} or
	 * {@link IModel}
	 * @param uri
	 */
	void setUri(String uri);

	/**
	 * Returns the title of this configuration
	 * @return the string
	 */
	String getTitle();
	
	/**
	 * Sets the title of this configuration
	 * @param title
	 */
	void setTitle(String title);

	/**
	 * Returns the command specific properties
	 * @return a {@link JsonNode}
	 */
	JsonNode getProps();
	
	/**
	 * Sets the command specifis properties
	 * @param props a {@link JsonNode}
	 */
	void setProps(JsonNode props);

}
