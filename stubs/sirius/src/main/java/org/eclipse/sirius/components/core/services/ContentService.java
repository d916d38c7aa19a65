// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.services;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.IContentService;
import org.eclipse.sirius.components.core.api.IContentServiceDelegate;
import org.springframework.stereotype.Service;

/**
 * Hands on to the first delegate that can handle the object; without one, the object has no contents.
 */
@Service
public class ContentService implements IContentService {

    private final List<IContentServiceDelegate> delegates;

    public ContentService(List<IContentServiceDelegate> delegates) {
        this.delegates = Objects.requireNonNull(delegates);
    }

    @Override
    public List<Object> getContents(Object object) {
        return this.delegates.stream().filter(delegate -> delegate.canHandle(object)).findFirst().map(delegate -> delegate.getContents(object)).orElseGet(List::of);
    }
}
