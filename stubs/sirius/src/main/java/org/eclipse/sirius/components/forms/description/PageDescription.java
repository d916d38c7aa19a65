// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Describes a page of a form.
 */
public record PageDescription(
        String id,
        Function<VariableManager, String> idProvider,
        Function<VariableManager, String> labelProvider,
        Function<VariableManager, List<?>> semanticElementsProvider,
        Predicate<VariableManager> canCreatePredicate,
        List<GroupDescription> groupDescriptions) {

    public static Builder newPageDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link PageDescription}.
     */
    public static final class Builder {

        private final String id;

        private Function<VariableManager, String> idProvider;

        private Function<VariableManager, String> labelProvider;

        private Function<VariableManager, List<?>> semanticElementsProvider;

        private Predicate<VariableManager> canCreatePredicate;

        private List<GroupDescription> groupDescriptions;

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

        public Builder canCreatePredicate(Predicate<VariableManager> canCreatePredicate) {
            this.canCreatePredicate = Objects.requireNonNull(canCreatePredicate);
            return this;
        }

        public Builder groupDescriptions(List<GroupDescription> groupDescriptions) {
            this.groupDescriptions = Objects.requireNonNull(groupDescriptions);
            return this;
        }

        /**
         * build() copies the fields without checks, so an unset provider or group list becomes
         * null, while the Sirius builder requires these in build().
         */
        public PageDescription build() {
            return new PageDescription(this.id, this.idProvider, this.labelProvider, this.semanticElementsProvider, this.canCreatePredicate, this.groupDescriptions);
        }
    }
}
