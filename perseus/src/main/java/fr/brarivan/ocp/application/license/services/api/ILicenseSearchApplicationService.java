/*
 * Read side for licenses, handing out DTOs singly, by page, or narrowed to active ones with
 * available tokens.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicenseTokenEntryDTO;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;

/**
 * Searches licenses and their token entries.
 */
public interface ILicenseSearchApplicationService {

    Optional<LicenseDTO> findById(UUID licenseId);

    LicensePage findAll(PageRequest pageable);

    /**
     * Takes the license DTO itself rather than its id.
     */
    List<LicenseTokenEntryDTO> findAllTokenEntries(LicenseDTO license);

    List<LicenseDTO> findAllActiveAndAvailableLicenses();

}
