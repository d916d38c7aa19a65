/*
 * Converts a domain Account into the AccountDTO that the application services return.
 */
package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

public interface IAccountMapper {

    AccountDTO toDTO(Account account);

}
