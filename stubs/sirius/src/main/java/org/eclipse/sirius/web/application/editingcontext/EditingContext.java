// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.editingcontext;

import java.util.Objects;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.sirius.components.core.api.IEditingContext;

/**
 * An editing context whose semantic data are loaded as EMF resources in the resource set of its domain.
 */
public class EditingContext implements IEditingContext {

    private final String id;

    private final Domain domain;

    public EditingContext(String id) {
        this.id = Objects.requireNonNull(id);
        this.domain = new Domain(new ResourceSetImpl());
    }

    @Override
    public String getId() {
        return this.id;
    }

    public Domain getDomain() {
        return this.domain;
    }

    /**
     * Holds the resource set of the editing context.
     */
    public record Domain(ResourceSet resourceSet) {

        public ResourceSet getResourceSet() {
            return this.resourceSet;
        }
    }
}
