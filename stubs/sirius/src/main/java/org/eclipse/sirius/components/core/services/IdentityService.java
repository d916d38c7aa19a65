// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.services;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.IIdentityService;
import org.eclipse.sirius.components.core.api.IIdentityServiceDelegate;
import org.springframework.stereotype.Service;

/**
 * Hands on to the first delegate that can handle the object; without one, the object has no id and no kind.
 */
@Service
public class IdentityService implements IIdentityService {

    private final List<IIdentityServiceDelegate> delegates;

    public IdentityService(List<IIdentityServiceDelegate> delegates) {
        this.delegates = Objects.requireNonNull(delegates);
    }

    @Override
    public String getId(Object object) {
        return this.delegates.stream().filter(delegate -> delegate.canHandle(object)).findFirst().map(delegate -> delegate.getId(object)).orElse(null);
    }

    @Override
    public String getKind(Object object) {
        return this.delegates.stream().filter(delegate -> delegate.canHandle(object)).findFirst().map(delegate -> delegate.getKind(object)).orElse(null);
    }
}
