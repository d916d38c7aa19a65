/*
 * Model entity whose uid doubles as the entity id. It also carries its name, description, project,
 * icon hash and metamodel mappings keyed by string.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IMetamodelMapping;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.common.infra.entities.AbstractSequenceEntity;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A model of a project (table model); its uid comes from the sequence model_seq. The metamodel mappings are kept
 * in table mm_mapping by the repository.
 */
public class Model extends AbstractSequenceEntity implements IModel {

	private Long uid;
	private String name;
	private String description;
	private String projectId;
	private String iconHash;
	private Map<String, IMetamodelMapping> mappings;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getIconHash() {
		return iconHash;
	}

	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}

	public Map<String, IMetamodelMapping> getMappings() {
		// Created lazily as a LinkedHashMap, so the getter never returns null and keeps the
		// mappings in insertion order.
		if (this.mappings == null) {
			this.mappings = new LinkedHashMap<>();
		}
		return mappings;
	}

	public void setMappings(Map<String, IMetamodelMapping> mappings) {
		this.mappings = mappings;
	}

	/**
	 * getId and setId read and write the uid field, so the id the sequence assigns and the uid are
	 * always the same value.
	 */
	@Override
	public Long getId() {
		return uid;
	}

	@Override
	public void setId(Long id) {
		this.uid = id;
	}

}
