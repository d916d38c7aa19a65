/*
 * Mutable entity for a resource of an external server within a project. It holds the resource's
 * URI, title and JSON properties, a configuration id, and a missing flag.
 */
package fr.brarivan.perseus.server.infra.entities;

import com.fasterxml.jackson.databind.JsonNode;
import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import java.util.UUID;

/**
 * A resource of an external server (table ext_res) that model objects of a project link to; missing once the
 * server no longer has it.
 */
public class ExtResource extends AbstractMutableEntity<UUID> implements IExtResource {

	private UUID id;
	private String projectId;
	private String uri;
	private String title;
	private JsonNode props;
	/**
	 * A UUID, the same type as an ExtConfiguration id; it is stored as given, with no check here.
	 */
	private UUID configurationId;
	/**
	 * False until set, so a new resource starts as not missing.
	 */
	private boolean missing;

	/**
	 * Passes true for the parent's brandNew flag; the boolean constructor lets the caller choose
	 * it.
	 */
	public ExtResource() {
		super(true);
	}

	public ExtResource(boolean brandNew) {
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

	public UUID getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(UUID configurationId) {
		this.configurationId = configurationId;
	}

	public boolean isMissing() {
		return missing;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}

}
