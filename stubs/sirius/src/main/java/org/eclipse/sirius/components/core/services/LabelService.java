// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.services;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.ILabelService;
import org.eclipse.sirius.components.core.api.ILabelServiceDelegate;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.springframework.stereotype.Service;

/**
 * Hands on to the first delegate that can handle the object; without one, the label is empty and there is no image.
 */
@Service
public class LabelService implements ILabelService {

    private final List<ILabelServiceDelegate> delegates;

    public LabelService(List<ILabelServiceDelegate> delegates) {
        this.delegates = Objects.requireNonNull(delegates);
    }

    @Override
    public StyledString getStyledLabel(Object object) {
        return this.delegates.stream().filter(delegate -> delegate.canHandle(object)).findFirst().map(delegate -> delegate.getStyledLabel(object)).orElseGet(() -> StyledString.of(""));
    }

    @Override
    public List<String> getImagePaths(Object object) {
        return this.delegates.stream().filter(delegate -> delegate.canHandle(object)).findFirst().map(delegate -> delegate.getImagePaths(object)).orElseGet(List::of);
    }
}
