package fr.brarivan.ocp.application.owner.services.api;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Application Service for Owner-related operations.
 */
public interface IOwnerApplicationService {

    /**
     * Checks if an owner name is available.
     *
     * @param ownerName The name to validate
     * @return the payload describing the result of the check
     */
    IPayload checkOwnerName(final String ownerName);
}
