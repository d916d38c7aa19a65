// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.services;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IObjectSearchService;
import org.eclipse.sirius.components.core.api.IObjectSearchServiceDelegate;
import org.springframework.stereotype.Service;

/**
 * Hands on to the first delegate that can handle the editing context and id; without one, nothing is found.
 */
@Service
public class ObjectSearchService implements IObjectSearchService {

    private final List<IObjectSearchServiceDelegate> delegates;

    public ObjectSearchService(List<IObjectSearchServiceDelegate> delegates) {
        this.delegates = Objects.requireNonNull(delegates);
    }

    @Override
    public Optional<Object> getObject(IEditingContext editingContext, String objectId) {
        return this.delegates.stream().filter(delegate -> delegate.canHandle(editingContext, objectId)).findFirst().flatMap(delegate -> delegate.getObject(editingContext, objectId));
    }
}
