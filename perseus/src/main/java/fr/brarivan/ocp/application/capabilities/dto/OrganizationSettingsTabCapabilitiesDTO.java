/*
 * Immutable record pairing a tab identifier with a view flag; both accessors are written out only
 * to carry @NotNull.
 */
package fr.brarivan.ocp.application.capabilities.dto;

import jakarta.validation.constraints.NotNull;

public record OrganizationSettingsTabCapabilitiesDTO(@NotNull String tabId, @NotNull boolean canView) {

	@NotNull
	public String tabId() {
		return this.tabId;
	}

	@NotNull
	public boolean canView() {
		return this.canView;
	}

}
