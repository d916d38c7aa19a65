// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Describes a group of controls in a page.
 */
public record GroupDescription(
        String id,
        Function<VariableManager, String> idProvider,
        Function<VariableManager, String> labelProvider,
        Function<VariableManager, List<?>> semanticElementsProvider,
        List<AbstractControlDescription> controlDescriptions) {

    public static Builder newGroupDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link GroupDescription}.
     */
    public static final class Builder {

        private final String id;

        private Function<VariableManager, String> idProvider;

        private Function<VariableManager, String> labelProvider;

        private Function<VariableManager, List<?>> semanticElementsProvider;

        private List<AbstractControlDescription> controlDescriptions;

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder idProvider(Function<VariableManager, String> idProvider) {
            this.idProvider = Objects.requireNonNull(idProvider);
            return this;
        }

        public Builder labelProvider(Function<VariableManager, String> labelProvider) {
            this.labelProvider = Objects.requireNonNull(labelProvider);
            return this;
        }

        public Builder semanticElementsProvider(Function<VariableManager, List<?>> semanticElementsProvider) {
            this.semanticElementsProvider = Objects.requireNonNull(semanticElementsProvider);
            return this;
        }

        public Builder controlDescriptions(List<AbstractControlDescription> controlDescriptions) {
            this.controlDescriptions = Objects.requireNonNull(controlDescriptions);
            return this;
        }

        /**
         * build() copies the fields unchecked, so an unset provider or control list becomes null
         * in the record, whereas the Sirius builder rejects missing required values in build().
         */
        public GroupDescription build() {
            return new GroupDescription(this.id, this.idProvider, this.labelProvider, this.semanticElementsProvider, this.controlDescriptions);
        }
    }
}
