package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

/**
 * Mapper for the Account feature.
 * <p>
 * This mapper exposes services to turn Account domain objects into DTOs.
 */
public interface IAccountMapper {

    /**
     * Builds the full account view, including its roles and the tokens held under each role.
     */
    AccountDTO toDTO(Account account);

    /**
     * Builds only the identifier and username view.
     */
    UserDTO toUserDTO(Account account);
}
