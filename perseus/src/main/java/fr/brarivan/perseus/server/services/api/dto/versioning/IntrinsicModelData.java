package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import fr.brarivan.perseus.server.dto.meta.MetamodelInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data of a model given by its publisher and versioned as the model's "intrinsic" state: its name, its
 * description and the metamodels it uses, by the prefix the database gives them.
 */
@JsonPropertyOrder({ "name", "description", "metamodels" })
public class IntrinsicModelData {

	private String name;
	private String description;
	private Map<String, MetamodelInfo> metamodels;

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

	public Map<String, MetamodelInfo> getMetamodels() {
		if (this.metamodels == null) {
			this.metamodels = new LinkedHashMap<>();
		}
		return metamodels;
	}

	public void setMetamodels(Map<String, MetamodelInfo> metamodels) {
		this.metamodels = metamodels;
	}

}
