// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.services;

import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

/**
 * Plain English messages for the domain failures.
 */
@Service
public class MessageService implements IMessageService {

    @Override
    public String notFound() {
        return "The object has not been found";
    }

    @Override
    public String unexpectedError() {
        return "An unexpected error has occurred, please contact your administrator";
    }

    @Override
    public String unauthorized() {
        return "You are not allowed to do this";
    }
}
