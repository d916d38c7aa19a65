// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Repeats its controls for each object of its iterable, put in the iterator variable.
 */
public record ForDescription(
        String id,
        Function<VariableManager, String> targetObjectIdProvider,
        String iterator,
        Function<VariableManager, List<?>> iterableProvider,
        List<AbstractControlDescription> controlDescriptions) implements AbstractControlDescription {

    public static Builder newForDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link ForDescription}.
     */
    public static final class Builder {

        private final String id;

        private Function<VariableManager, String> targetObjectIdProvider;

        private String iterator;

        private Function<VariableManager, List<?>> iterableProvider;

        private List<AbstractControlDescription> controlDescriptions;

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder targetObjectIdProvider(Function<VariableManager, String> targetObjectIdProvider) {
            this.targetObjectIdProvider = Objects.requireNonNull(targetObjectIdProvider);
            return this;
        }

        public Builder iterator(String iterator) {
            this.iterator = Objects.requireNonNull(iterator);
            return this;
        }

        public Builder iterableProvider(Function<VariableManager, List<?>> iterableProvider) {
            this.iterableProvider = Objects.requireNonNull(iterableProvider);
            return this;
        }

        public Builder controlDescriptions(List<AbstractControlDescription> controlDescriptions) {
            this.controlDescriptions = Objects.requireNonNull(controlDescriptions);
            return this;
        }

        /**
         * build() checks no field, so a missing iterator, iterable provider or control list stays
         * null. The Sirius builder rejects these with Objects.requireNonNull when it builds.
         */
        public ForDescription build() {
            return new ForDescription(this.id, this.targetObjectIdProvider, this.iterator, this.iterableProvider, this.controlDescriptions);
        }
    }
}
