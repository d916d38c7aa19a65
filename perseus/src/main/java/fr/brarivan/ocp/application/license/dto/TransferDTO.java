/*
 * One role and account pair whose tokens are, or can be, transferred.
 */
package fr.brarivan.ocp.application.license.dto;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.role.dto.RoleDTO;

public record TransferDTO(RoleDTO role, AccountDTO account) {
}
