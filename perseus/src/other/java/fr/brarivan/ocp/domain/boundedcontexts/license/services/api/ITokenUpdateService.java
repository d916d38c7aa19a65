/*
 * Contract for giving a token to an account or taking it back, with each call reporting its
 * outcome as an IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Used to update tokens.
 */
public interface ITokenUpdateService {

    IResult<Void> assignToken(ICause cause, UUID tokenId, UUID accountId);

    IResult<Void> revokeToken(ICause cause, UUID tokenId, UUID accountId);

}
