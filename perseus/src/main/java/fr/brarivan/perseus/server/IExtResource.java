/*
 * Entity contract for an external resource: identifier, owning project, target URI, title and JSON
 * properties, plus the UUID of the configuration it belongs to and a missing flag.
 */
package fr.brarivan.perseus.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * This interface describes external resource entities
 */
public interface IExtResource {
	
	UUID getId();
	
	void setId(UUID id);
	
	String getProjectId();

	void setProjectId(String projectId);

	String getUri();
	
	void setUri(String uri);

	String getTitle();
	
	void setTitle(String title);

	JsonNode getProps();
	
	void setProps(JsonNode props);

	UUID getConfigurationId();

	void setConfigurationId(UUID configId);

	boolean isMissing();

	void setMissing(boolean isMissing);
}
