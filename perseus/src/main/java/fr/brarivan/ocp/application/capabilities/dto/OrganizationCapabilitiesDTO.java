/*
 * Immutable record holding an organization name, with its accessor also marked @NotNull.
 */
package fr.brarivan.ocp.application.capabilities.dto;

import jakarta.validation.constraints.NotNull;

public record OrganizationCapabilitiesDTO(@NotNull String organizationName) {
	@NotNull
	public String organizationName() {
		return this.organizationName;
	}
}
