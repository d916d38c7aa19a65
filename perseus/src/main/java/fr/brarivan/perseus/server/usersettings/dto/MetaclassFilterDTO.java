/*
 * One whitelist entry: a metamodel pattern plus the metaclass names to accept within metamodels
 * matching it, read from JSON settings.
 */
package fr.brarivan.perseus.server.usersettings.dto;

import java.util.List;

public class MetaclassFilterDTO {

	/**
	 * Sanitized and wrapped in % wildcards before the repository query, so it matches anywhere in
	 * the stored value.
	 */
	private String metamodelPattern;

	private List<String> metaclassNames;

	public String getMetamodelPattern() {
		return metamodelPattern;
	}

	public void setMetamodelPattern(String metamodelPattern) {
		this.metamodelPattern = metamodelPattern;
	}

	public List<String> getMetaclassNames() {
		return metaclassNames;
	}

	public void setMetaclassNames(List<String> metaclassNames) {
		this.metaclassNames = metaclassNames;
	}
}
