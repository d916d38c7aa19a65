/*
 * Mutable entity holding a project's OSLC linking configuration as text, together with a flag that
 * turns it on or off.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IOslcLinkingConfiguration;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import java.util.UUID;

/**
 * The OSLC linking configuration (JSON text) of a project (table oslc_linking_configurations).
 */
public class OslcLinkingConfiguration extends AbstractMutableEntity<UUID> implements IOslcLinkingConfiguration {

	private UUID id;
	private String projectId;
	/**
	 * Kept as raw text; nothing here parses it.
	 */
	private String configuration;
	/**
	 * False until set, so a new configuration starts disabled.
	 */
	private boolean enabled;

	/**
	 * Passes true for the parent's brandNew flag; the boolean constructor lets the caller choose
	 * it.
	 */
	public OslcLinkingConfiguration() {
		super(true);
	}

	public OslcLinkingConfiguration(boolean brandNew) {
		super(brandNew);
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
