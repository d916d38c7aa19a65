/*
 * Groups a list of metamodels with a map from string keys to metamodel info. Each getter creates
 * an empty collection when the field is null, so neither getter ever returns null.
 */
package fr.brarivan.perseus.server.dto.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaRegistrationDTO {

	private Map<String, MetamodelInfo> mappings;
	private List<MetamodelDTO> metamodels;

	public Map<String, MetamodelInfo> getMappings() {
		if (this.mappings == null) {
			// A LinkedHashMap keeps the mappings in the order they were put.
			this.mappings = new LinkedHashMap<>();
		}
		return mappings;
	}

	public void setMappings(Map<String, MetamodelInfo> mappings) {
		this.mappings = mappings;
	}

	public List<MetamodelDTO> getMetamodels() {
		if (this.metamodels == null) {
			this.metamodels = new ArrayList<>();
		}
		return metamodels;
	}

	public void setMetamodels(List<MetamodelDTO> metamodels) {
		this.metamodels = metamodels;
	}

}
