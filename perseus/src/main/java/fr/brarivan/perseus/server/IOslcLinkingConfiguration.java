package fr.brarivan.perseus.server;

import java.util.UUID;

/**
 * This interface describes the OSLC linking configuration of a project
 */
public interface IOslcLinkingConfiguration {

	/**
	 * Linking configuration identifier.
	 */
	UUID getId();
	
	void setId(UUID id);
	
	String getProjectId();

	void setProjectId(String projectId);
	
	/**
	 * Configuration kept as an opaque string.
	 */
	String getConfiguration() ;

	void setConfiguration(String configuration);

	void setEnabled(boolean enabled);

	boolean isEnabled();

}
