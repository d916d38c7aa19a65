package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;

import java.util.List;
import java.util.UUID;

/**
 * Lists the licenses to which the tokens of a license can be transferred.
 */
public interface ITokenTransferLicenseCandidateApplicationService {

    List<LicenseDTO> getLicenseCandidates(UUID sourceLicenseId);

}
