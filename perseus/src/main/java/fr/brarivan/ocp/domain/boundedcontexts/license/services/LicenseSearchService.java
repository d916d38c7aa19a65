/*
 * Read-only service in which each method passes its arguments unchanged to ILicenseRepository and
 * returns its result as is.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ILicenseRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Default implementation of a service to retrieve information related to a license.
 *
 */
@Service
public class LicenseSearchService implements ILicenseSearchService {

    private final ILicenseRepository licenseRepository;

    public LicenseSearchService(ILicenseRepository licenseRepository) {
        this.licenseRepository = Objects.requireNonNull(licenseRepository);
    }

    @Override
    public Optional<License> findById(UUID licenseId) {
        // Returns an empty Optional when no license has this id.
        return licenseRepository.findById(licenseId);
    }

    @Override
    public Page<License> findAll(Pageable pageable) {
        return this.licenseRepository.findAll(pageable);
    }

    @Override
    public List<License> findAllActiveAndAvailable() {
        // Keeps the licenses with at least one token whose window contains now(), whose end is
        // strictly after now(), and whose assignment count is below its total.
        return this.licenseRepository.findAllActiveAndAvailable();
    }

    @Override
    public boolean existByContent(String content) {
        return this.licenseRepository.existByContent(content);
    }

    @Override
    public long countActive() {
        // Counts licenses with a token whose window contains now(), with inclusive bounds. Free
        // slots are not checked, so a fully assigned license is counted here but is absent from
        // findAllActiveAndAvailable.
        return this.licenseRepository.countActive();
    }

}
