/*
 * Turns a license deletion request into a response payload. After Spring Security checks the
 * License delete permission, the domain deletion service runs inside a transaction, and its result
 * becomes an ErrorPayload with the failure message or a SuccessPayload.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.license.dto.DeleteLicenseInput;
import fr.brarivan.ocp.application.license.services.api.ILicenseDeletionApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseDeletionService;

import java.util.Objects;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseDeletionApplicationService implements ILicenseDeletionApplicationService {

    private final ILicenseDeletionService licenseDeletionService;

    public LicenseDeletionApplicationService(ILicenseDeletionService licenseDeletionService) {
        this.licenseDeletionService = Objects.requireNonNull(licenseDeletionService);
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(null, 'License', 'delete')")
    public IPayload deleteLicense(DeleteLicenseInput input) {
        // The input object is passed as the first argument and also supplies the license id.
        IResult<Void> result = this.licenseDeletionService.deleteLicense(input, input.licenseId());
        // Stays null, and null is returned, if the result is neither a Failure nor a Success.
        IPayload payload = null;
        if (result instanceof Failure<Void> failure) {
            // Both payload kinds reuse input.id().
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success<Void>) {
            payload = new SuccessPayload(input.id());
        }
        return payload;
    }
}
