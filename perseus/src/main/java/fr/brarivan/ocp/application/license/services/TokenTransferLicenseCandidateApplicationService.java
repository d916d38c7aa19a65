/*
 * Returns, as DTOs, the licenses that the license search service reports as active and available,
 * leaving out the source license, to callers passing the 'License'/'edit' permission check.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseMapper;
import fr.brarivan.ocp.application.license.services.api.ITokenTransferLicenseCandidateApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The candidates are the active licenses with available tokens, other than the source license.
 */
@Service
public class TokenTransferLicenseCandidateApplicationService implements ITokenTransferLicenseCandidateApplicationService {

    private final ILicenseSearchService licenseSearchService;

    private final ILicenseMapper licenseMapper;

    public TokenTransferLicenseCandidateApplicationService(ILicenseSearchService licenseSearchService, ILicenseMapper licenseMapper) {
        this.licenseSearchService = Objects.requireNonNull(licenseSearchService);
        this.licenseMapper = Objects.requireNonNull(licenseMapper);
    }

    /**
     * Read-only, since the method only searches and maps.
     */
    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'License', 'edit')")
    public List<LicenseDTO> getLicenseCandidates(UUID sourceLicenseId) {
        // Ids are compared with equals, so a null or unknown sourceLicenseId excludes nothing; the
        // search service's order is kept, and only the licenses left after the filter are mapped.
        return this.licenseSearchService.findAllActiveAndAvailable().stream()
                .filter(license -> !license.getId().equals(sourceLicenseId))
                .map(this.licenseMapper::toDTO)
                .toList();
    }
}
