/*
 * Token totals for one role: how many exist and how many are assigned.
 */
package fr.brarivan.ocp.application.license.dto;

import fr.brarivan.ocp.application.role.dto.RoleDTO;

public record RoleTokenUsageDTO(RoleDTO role, int totalTokenCount, int assignedTokenCount) {
}
