/*
 * Copies six Account values into an AccountDTO: the id, name, username, enabled flag, and the
 * creation and last-modification timestamps, leaving out any other field.
 */
package fr.brarivan.ocp.application.account.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import org.springframework.stereotype.Component;

@Component
public class AccountMapper implements IAccountMapper {
 
    @Override
    public AccountDTO toDTO(Account account) {
        return new AccountDTO(account.getId(), account.getName(), account.getUsername(), account.isEnabled(), account.getCreatedOn(), account.getLastModifiedOn());
    } 

}
