// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.sirius.components.representations.IRepresentationDescription;
import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Describes a form.
 */
public record FormDescription(
        String id,
        String label,
        Function<VariableManager, String> idProvider,
        Function<VariableManager, String> labelProvider,
        Function<VariableManager, String> targetObjectIdProvider,
        Function<VariableManager, List<String>> iconURLsProvider,
        Predicate<VariableManager> canCreatePredicate,
        List<PageDescription> pageDescriptions) implements IRepresentationDescription {

    @Override
    public String getId() {
        return this.id;
    }

    public static Builder newFormDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link FormDescription}.
     */
    public static final class Builder {

        private final String id;

        private String label;

        private Function<VariableManager, String> idProvider;

        private Function<VariableManager, String> labelProvider;

        private Function<VariableManager, String> targetObjectIdProvider;

        private Function<VariableManager, List<String>> iconURLsProvider;

        private Predicate<VariableManager> canCreatePredicate;

        private List<PageDescription> pageDescriptions;

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder label(String label) {
            this.label = Objects.requireNonNull(label);
            return this;
        }

        public Builder idProvider(Function<VariableManager, String> idProvider) {
            this.idProvider = Objects.requireNonNull(idProvider);
            return this;
        }

        public Builder labelProvider(Function<VariableManager, String> labelProvider) {
            this.labelProvider = Objects.requireNonNull(labelProvider);
            return this;
        }

        public Builder targetObjectIdProvider(Function<VariableManager, String> targetObjectIdProvider) {
            this.targetObjectIdProvider = Objects.requireNonNull(targetObjectIdProvider);
            return this;
        }

        public Builder iconURLsProvider(Function<VariableManager, List<String>> iconURLsProvider) {
            this.iconURLsProvider = Objects.requireNonNull(iconURLsProvider);
            return this;
        }

        public Builder canCreatePredicate(Predicate<VariableManager> canCreatePredicate) {
            this.canCreatePredicate = Objects.requireNonNull(canCreatePredicate);
            return this;
        }

        public Builder pageDescriptions(List<PageDescription> pageDescriptions) {
            this.pageDescriptions = Objects.requireNonNull(pageDescriptions);
            return this;
        }

        /**
         * build() hands every field over as it stands, so any label, provider or page list never
         * set reaches the record as null; the Sirius builder instead checks its required values
         * with Objects.requireNonNull in build() and throws there.
         */
        public FormDescription build() {
            return new FormDescription(this.id, this.label, this.idProvider, this.labelProvider, this.targetObjectIdProvider, this.iconURLsProvider, this.canCreatePredicate, this.pageDescriptions);
        }
    }
}
