/*
 * Contract for listing, for one account, the token assignments it holds across licenses.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.account.dto.LicenseTokenAssignmentDTO;

import java.util.List;
import java.util.UUID;

/**
 * Searches the token assignments of licenses.
 */
public interface ILicenseTokenAssignmentSearchService {

    List<LicenseTokenAssignmentDTO> findAllTokenAssignmentsByAccountId(UUID accountId);

}
