/*
 * Read access to licenses, passing single lookups and paged listing straight to ILicenseRepository
 * with no filtering or mapping of its own.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ILicenseRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseSearchService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Used to retrieve {@link License}s.
 */
@Service
public class LicenseSearchService implements ILicenseSearchService {

    private final ILicenseRepository licenseRepository;

    public LicenseSearchService(ILicenseRepository licenseRepository) {
        this.licenseRepository = Objects.requireNonNull(licenseRepository);
    }

    @Override
    public Optional<License> findById(UUID licenseId) {
        // An unknown identifier gives an empty Optional rather than a failure result, unlike the
        // deletion service, which turns absence into a not-found Failure.
        return this.licenseRepository.findById(licenseId);
    }

    @Override
    public Page<License> findAll(Pageable pageable) {
        return this.licenseRepository.findAll(pageable);
    }

}
