/*
 * Immutable record grouping a role, an account, source and target tokens, a realizability flag and
 * a message.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;

public record PlannedTransfer(boolean canBeRealized, RoleDTO role, AccountDTO account, Token sourceToken, Token targetToken,
        String message) {
}
