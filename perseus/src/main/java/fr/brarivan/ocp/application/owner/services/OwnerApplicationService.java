/*
 * Checks a proposed owner name in a read-only transaction by delegating to the domain owner name
 * service. It turns the resulting IResult into a payload: an ErrorPayload holding the failure
 * message, or a CheckOwnerNameSuccessPayload holding the success data.
 */
package fr.brarivan.ocp.application.owner.services;

import fr.brarivan.ocp.application.owner.dto.CheckOwnerNameSuccessPayload;
import fr.brarivan.ocp.application.owner.services.api.IOwnerApplicationService;
import fr.brarivan.ocp.domain.services.api.IOwnerNameService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OwnerApplicationService implements IOwnerApplicationService {

    private final IOwnerNameService ownerNameService;

    public OwnerApplicationService(IOwnerNameService ownerNameService) {
        this.ownerNameService = Objects.requireNonNull(ownerNameService);
    }


    @Override
    @Transactional(readOnly = true)
    public IPayload checkOwnerName(String ownerName) {
        IPayload payload = null;
        IResult<String> result = ownerNameService.checkOwnerName(ownerName);
        // Failure is tested first, and each pattern binds the typed result so its message or data
        // can be read directly.
        if (result instanceof Failure<String> failure) {
            // Each payload gets a fresh random id rather than one taken from the request.
            payload = new ErrorPayload(UUID.randomUUID(), failure.message());
        } else if (result instanceof Success<String> success) {
            payload = new CheckOwnerNameSuccessPayload(UUID.randomUUID(), success.data());
        }
        return payload;
    }
}
