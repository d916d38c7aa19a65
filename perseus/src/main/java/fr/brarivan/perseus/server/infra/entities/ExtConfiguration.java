/*
 * Mutable entity for the configuration of an external server within a project: its URI, its title
 * and its JSON properties.
 */
package fr.brarivan.perseus.server.infra.entities;

import com.fasterxml.jackson.databind.JsonNode;
import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import java.util.UUID;

/**
 * A configuration of an external server (table ext_configuration), known by its URI in a project.
 */
public class ExtConfiguration extends AbstractMutableEntity<UUID> implements IExtConfiguration {

	private UUID id;
	private String projectId;
	private String uri;
	private String title;
	/**
	 * Free-form properties held as a Jackson JSON tree.
	 */
	private JsonNode props;

	/**
	 * The no-argument constructor passes true for the parent's brandNew flag; the other
	 * constructor lets the caller choose the flag.
	 */
	public ExtConfiguration() {
		super(true);
	}

	public ExtConfiguration(boolean brandNew) {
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

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public JsonNode getProps() {
		return props;
	}

	public void setProps(JsonNode props) {
		this.props = props;
	}

}
