/*
 * Converts a domain License into the LicenseDTO used by the application layer.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;

public interface ILicenseMapper {
    LicenseDTO toDTO(License license);
}
