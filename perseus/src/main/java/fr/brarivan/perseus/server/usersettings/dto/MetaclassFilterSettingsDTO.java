/*
 * Top-level JSON shape of a metaclass-filter setting, a flag plus the list of whitelist entries.
 */
package fr.brarivan.perseus.server.usersettings.dto;

import java.util.List;

public class MetaclassFilterSettingsDTO {

	/**
	 * Boxed, so it may be null; the supplier forces it to true for settings loaded from the server
	 * default resource.
	 */
	private Boolean serverDefaults;

	private List<MetaclassFilterDTO> metaclassFilters;

	public Boolean isServerDefaults() {
		return serverDefaults;
	}

	public void setServerDefaults(Boolean serverDefaults) {
		this.serverDefaults = serverDefaults;
	}

	public List<MetaclassFilterDTO> getMetaclassFilters() {
		return metaclassFilters;
	}

	public void setMetaclassFilters(List<MetaclassFilterDTO> metaclassFilters) {
		this.metaclassFilters = metaclassFilters;
	}
}
