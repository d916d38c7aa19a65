package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.AccountDTO;

import org.eclipse.sirius.web.domain.pagination.Window;

/**
 * Window of Account aggregates with total and active account counts.
 * <p>
 * This record contains a window of Account aggregates along with the total number of accounts and
 * the number of active accounts.
 * </p>
 *
 */
public record AccountWindow(Window<AccountDTO> window, long totalCount, long activeCount) {
}
