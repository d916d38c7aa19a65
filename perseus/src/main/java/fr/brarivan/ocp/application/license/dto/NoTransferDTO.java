/*
 * Pairs a role and an account whose tokens were not transferred with a text reason.
 */
package fr.brarivan.ocp.application.license.dto;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.role.dto.RoleDTO;

public record NoTransferDTO(
		RoleDTO role,
		AccountDTO account,
		String reason
) {
}
