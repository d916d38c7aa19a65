/*
 * Declares lookup of the privilege DTOs that belong to an account, given its id.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.PrivilegeDTO;

import java.util.List;
import java.util.UUID;

public interface IPrivilegeApplicationService {
    List<PrivilegeDTO> findAllByAccountId(UUID accountId);
}
