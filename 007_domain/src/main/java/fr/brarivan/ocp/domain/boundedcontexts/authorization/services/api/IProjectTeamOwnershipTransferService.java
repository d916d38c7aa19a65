package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * The project team ownership transfer service.
 *
 *
 */
public interface IProjectTeamOwnershipTransferService {

    /**
     * Hands ownership of the project to the given team; the project id is a UUID here, while other
     * services use a string.
     */
    IResult<Void> transferOwnership(ICause cause, UUID projectId, UUID teamId);

}
