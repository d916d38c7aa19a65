/*
 * Contract for registering a license from a RegisterLicenseInput, answered with a payload.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.RegisterLicenseInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Registers licenses.
 */
public interface ILicenseRegistrationApplicationService {

    IPayload registerLicense(RegisterLicenseInput input);

}
