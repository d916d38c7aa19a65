// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Shows its controls only when its predicate holds.
 */
public record IfDescription(
        String id,
        Function<VariableManager, String> targetObjectIdProvider,
        Function<VariableManager, Boolean> predicate,
        List<AbstractControlDescription> controlDescriptions) implements AbstractControlDescription {

    public static Builder newIfDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link IfDescription}.
     */
    public static final class Builder {

        private final String id;

        private Function<VariableManager, String> targetObjectIdProvider;

        private Function<VariableManager, Boolean> predicate;

        private List<AbstractControlDescription> controlDescriptions;

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder targetObjectIdProvider(Function<VariableManager, String> targetObjectIdProvider) {
            this.targetObjectIdProvider = Objects.requireNonNull(targetObjectIdProvider);
            return this;
        }

        public Builder predicate(Function<VariableManager, Boolean> predicate) {
            this.predicate = Objects.requireNonNull(predicate);
            return this;
        }

        public Builder controlDescriptions(List<AbstractControlDescription> controlDescriptions) {
            this.controlDescriptions = Objects.requireNonNull(controlDescriptions);
            return this;
        }

        /**
         * Unset providers or controls pass into the record as null here, unlike the Sirius
         * builder, whose build() requires them to be non-null.
         */
        public IfDescription build() {
            return new IfDescription(this.id, this.targetObjectIdProvider, this.predicate, this.controlDescriptions);
        }
    }
}
