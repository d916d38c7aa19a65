/*
 * Display form of a model object that adds a description and maps of incoming and outgoing entries
 * to ModelObjectDTO.
 */
package fr.brarivan.perseus.server.services.api.dto.model;

import fr.brarivan.perseus.server.dto.model.ModelObjectDTO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON version of a {@link fr.brarivan.perseus.server.meta.ModelObject} for display w/o metadata.
 * 
 *
 */
public class ModelObjectDisplayDTO extends ModelObjectDTO {

	private String description;

	private Map<String, Object> incoming;

	private Map<String, Object> outgoing;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, Object> getIncoming() {
		// Created lazily, so the getter never returns null, even after setIncoming(null).
		// LinkedHashMap keeps the entries in insertion order.
		if (incoming == null) {
			incoming = new LinkedHashMap<String, Object>();
		}
		return incoming;
	}

	public void setIncoming(Map<String, Object> incoming) {
		this.incoming = incoming;
	}

	public Map<String, Object> getOutgoing() {
		// Same lazy creation and ordering as the incoming map.
		if (outgoing == null) {
			outgoing = new LinkedHashMap<String, Object>();
		}
		return outgoing;
	}

	public void setOutgoing(Map<String, Object> outgoing) {
		this.outgoing = outgoing;
	}
}
