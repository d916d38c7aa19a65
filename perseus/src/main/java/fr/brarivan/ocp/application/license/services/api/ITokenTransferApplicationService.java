package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.TokensTransferPlan;
import fr.brarivan.ocp.application.license.dto.TransferTokensInput;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Moves the tokens assigned in one license to the tokens of the same roles in another license.
 */
public interface ITokenTransferApplicationService {

    TokensTransferPlan planTokensTransfer(UUID sourceLicenseId, UUID targetLicenseId);

    IPayload transferTokens(TransferTokensInput input);

}
