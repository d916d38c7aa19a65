/*
 * Creates a license only when no stored license has exactly the same content. It asks the
 * repository through existByContent, builds the license with the License.newLicense() builder and
 * the cause, saves it and returns it in a Success. Otherwise it returns a Failure carrying the
 * already-exists message.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ILicenseRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Default implementation of the service used to create licenses.
 *
 */
@Service
public class LicenseCreationService implements ILicenseCreationService {

    private final ILicenseRepository licenseRepository;

    private final IOCPMessageService messageService;

    public LicenseCreationService(ILicenseRepository licenseRepository, IOCPMessageService messageService) {
        this.licenseRepository = Objects.requireNonNull(licenseRepository);
        this.messageService =  Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<License> createLicense(ICause cause, String title, String description, String content) {

        // Starts as the duplicate Failure, so only the new-license path has to overwrite it.
        IResult<License> result = new Failure(messageService.alreadyExists());

        // Only the content column is compared, by SQL equality. Title and description play no part
        // in the duplicate check.
        if(!licenseRepository.existByContent(content)){
            License license = License.newLicense()
                    .title(title)
                    .description(description)
                    .content(content)
                    .build(cause);

            licenseRepository.save(license);

            // Wraps the built instance itself; the value returned by save is not used.
            result = new Success(license);
        }
        return result;
    }
}
