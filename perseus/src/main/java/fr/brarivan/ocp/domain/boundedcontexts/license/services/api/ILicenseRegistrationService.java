package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Used to register new licenses.
 */
public interface ILicenseRegistrationService {
    /**
     * Registers a new {@link License} using given parameters.
     *
     * @param cause
     *            The cause of the registration
     * @param key
     *            The key of the new license
     * @param accountId
     *            The identifier of the account that will be used as owner
     * @param projectId
     *            The identifier of the project
     * @return A result describing the success/failure of the operation
     */
    IResult<License> registerLicense(ICause cause, String key, String accountId, String projectId);

}
