/*
 * Deletes a license by identifier and reports the outcome as an IResult instead of throwing. The
 * license is loaded from ILicenseRepository, told to dispose itself with the caller's cause, then
 * removed through the same repository. An unknown identifier yields a Failure carrying the
 * not-found message from IOCPMessageService.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ILicenseRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseDeletionService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Used to delete {@link License}s.
 */
@Service
public class LicenseDeletionService implements ILicenseDeletionService {
    private final ILicenseRepository licenseRepository;

    private final IOCPMessageService messageService;

    public LicenseDeletionService(ILicenseRepository licenseRepository, IOCPMessageService messageService) {
        this.licenseRepository = Objects.requireNonNull(licenseRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteLicense(ICause cause, UUID licenseId) {
        IResult<Void> result = null;
        Optional<License> optionalLicense = this.licenseRepository.findById(licenseId);
        if (optionalLicense.isPresent()) {
            License license = optionalLicense.get();
            // Dispose runs before delete, so whatever it records on the license with the cause is
            // on the same instance handed to the repository.
            license.dispose(cause);
            this.licenseRepository.delete(license);
            result = new Success<Void>(null);
        } else {
            // No repository write happens on this path.
            result = new Failure<Void>(this.messageService.notFound());
        }
        return result;
    }

}
