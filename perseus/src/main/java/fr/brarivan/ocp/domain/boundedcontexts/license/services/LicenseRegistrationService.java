/*
 * Registers a licence only after checking its content as a licence key. registerLicense asks the
 * optional validator bean for a verdict. On acceptance, it hands title, description and content
 * unchanged to the creation service and returns that service's result as is. Any other case gives
 * a Failure with the invalid-licence message.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseRegistrationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;
import fr.brarivan.ocp.license.validator.api.LicenseKeyValidator;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Registers a licence: its content must be a licence key that the licence validator accepts; a content refused, or no
 * validator at all, registers nothing.
 */
@Service
public class LicenseRegistrationService implements ILicenseRegistrationService {

    /**
     * An ObjectProvider instead of a plain dependency lets the service start even when no
     * LicenseKeyValidator bean is registered.
     */
    private final ObjectProvider<LicenseKeyValidator> licenseKeyValidator;

    private final ILicenseCreationService licenseCreationService;

    private final IOCPMessageService messageService;

    public LicenseRegistrationService(ObjectProvider<LicenseKeyValidator> licenseKeyValidator, ILicenseCreationService licenseCreationService, IOCPMessageService messageService) {
        this.licenseKeyValidator = Objects.requireNonNull(licenseKeyValidator);
        this.licenseCreationService = Objects.requireNonNull(licenseCreationService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<License> registerLicense(ICause cause, String title, String description, String content) {
        // getIfAvailable returns null when no validator bean exists. The checks on validator and
        // content come first and short-circuit, so isLicenseKeyValid is never reached with a
        // missing validator or null content. Both cases fall through to the invalid-licence
        // Failure.
        LicenseKeyValidator validator = this.licenseKeyValidator.getIfAvailable();
        IResult<License> result;
        if (validator != null && content != null && validator.isLicenseKeyValid(content)) {
            result = this.licenseCreationService.createLicense(cause, title, description, content);
        } else {
            result = new Failure<>(this.messageService.invalidLicense());
        }
        return result;
    }
}
