/*
 * Read contract for accounts: single lookups by username return a full or slim view, and listing
 * returns a page with counts.
 */
package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.UserDTO;

import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.KeysetScrollPosition;

public interface IAccountSearchApplicationService {

    Optional<AccountDTO> findByUsername(String username);

    Optional<UserDTO> findUserByUsername(String username);

    /**
     * keysetScrollPosition marks where the page starts, and limit caps its size.
     */
    AccountWindow findAll(KeysetScrollPosition keysetScrollPosition, int limit, Map<String, Object> filter);

}
