/*
 * Contract for deleting the license described by a DeleteLicenseInput, answered with a payload.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.DeleteLicenseInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Deletes licenses.
 */
public interface ILicenseDeletionApplicationService {

    IPayload deleteLicense(DeleteLicenseInput input);

}
