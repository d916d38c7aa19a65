/*
 * Replaces other validation services as the primary bean and reports no diagnostics.
 */
package fr.brarivan.perseus.server.app.services;

import java.util.Collections;
import java.util.List;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IValidationService;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class PerseusValidationService implements IValidationService {

    @Override
    public List<Object> validate(IEditingContext editingContext) {
        // Always empty, whatever the editing context holds.
        return Collections.emptyList();
    }

    @Override
    public List<Object> validate(Object eObject, Object feature) {
        // Always empty for any object and feature.
        return Collections.emptyList();
    }
}
