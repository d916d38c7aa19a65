/*
 * Declares the application-level operations on licenses: lookup by id, paged listing, listing the
 * token entries of one license, and registering and deleting licenses, where both of those answer
 * with an IPayload.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.DeleteLicenseInput;
import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicenseTokenEntryDTO;
import fr.brarivan.ocp.application.license.dto.RegisterLicenseInput;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Application services for Licenses.
 */
public interface ILicenseApplicationService {
    Optional<LicenseDTO> findById(UUID id);

    Page<LicenseDTO> findAll(PageRequest pageRequest);

    List<LicenseTokenEntryDTO> findAllTokenEnties(LicenseDTO license);

    /**
     * Returns the generic IPayload type, so the concrete kind of answer is left to the
     * implementation.
     */
    IPayload registerLicense(RegisterLicenseInput input);

    IPayload deleteLicense(DeleteLicenseInput input);
}
