// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.sirius.components.forms.ListStyle;
import org.eclipse.sirius.components.representations.IStatus;
import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Describes a list of items.
 */
public record ListDescription(
        String id,
        Function<VariableManager, List<?>> diagnosticsProvider,
        Function<VariableManager, String> helpTextProvider,
        Function<VariableManager, String> idProvider,
        Predicate<VariableManager> isReadOnlyProvider,
        Function<Object, String> kindProvider,
        Function<VariableManager, String> labelProvider,
        Function<Object, String> messageProvider,
        Function<VariableManager, String> targetObjectIdProvider,
        Function<VariableManager, List<String>> iconURLProvider,
        Function<VariableManager, List<?>> itemsProvider,
        Function<VariableManager, String> itemIdProvider,
        Function<VariableManager, String> itemKindProvider,
        Function<VariableManager, String> itemLabelProvider,
        Function<VariableManager, List<String>> itemIconURLProvider,
        Function<VariableManager, IStatus> itemClickHandlerProvider,
        Predicate<VariableManager> itemDeletableProvider,
        Function<VariableManager, IStatus> itemDeleteHandlerProvider,
        Function<VariableManager, ListStyle> styleProvider) implements AbstractControlDescription {

    public static Builder newListDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link ListDescription}.
     */
    public static final class Builder {

        private final String id;

        private Function<VariableManager, List<?>> diagnosticsProvider;

        private Function<VariableManager, String> helpTextProvider;

        private Function<VariableManager, String> idProvider;

        private Predicate<VariableManager> isReadOnlyProvider;

        private Function<Object, String> kindProvider;

        private Function<VariableManager, String> labelProvider;

        private Function<Object, String> messageProvider;

        private Function<VariableManager, String> targetObjectIdProvider;

        private Function<VariableManager, List<String>> iconURLProvider;

        private Function<VariableManager, List<?>> itemsProvider;

        private Function<VariableManager, String> itemIdProvider;

        private Function<VariableManager, String> itemKindProvider;

        private Function<VariableManager, String> itemLabelProvider;

        private Function<VariableManager, List<String>> itemIconURLProvider;

        private Function<VariableManager, IStatus> itemClickHandlerProvider;

        private Predicate<VariableManager> itemDeletableProvider;

        private Function<VariableManager, IStatus> itemDeleteHandlerProvider;

        private Function<VariableManager, ListStyle> styleProvider;

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder diagnosticsProvider(Function<VariableManager, List<?>> diagnosticsProvider) {
            this.diagnosticsProvider = Objects.requireNonNull(diagnosticsProvider);
            return this;
        }

        public Builder helpTextProvider(Function<VariableManager, String> helpTextProvider) {
            this.helpTextProvider = Objects.requireNonNull(helpTextProvider);
            return this;
        }

        public Builder idProvider(Function<VariableManager, String> idProvider) {
            this.idProvider = Objects.requireNonNull(idProvider);
            return this;
        }

        public Builder isReadOnlyProvider(Predicate<VariableManager> isReadOnlyProvider) {
            this.isReadOnlyProvider = Objects.requireNonNull(isReadOnlyProvider);
            return this;
        }

        public Builder kindProvider(Function<Object, String> kindProvider) {
            this.kindProvider = Objects.requireNonNull(kindProvider);
            return this;
        }

        public Builder labelProvider(Function<VariableManager, String> labelProvider) {
            this.labelProvider = Objects.requireNonNull(labelProvider);
            return this;
        }

        public Builder messageProvider(Function<Object, String> messageProvider) {
            this.messageProvider = Objects.requireNonNull(messageProvider);
            return this;
        }

        public Builder targetObjectIdProvider(Function<VariableManager, String> targetObjectIdProvider) {
            this.targetObjectIdProvider = Objects.requireNonNull(targetObjectIdProvider);
            return this;
        }

        public Builder iconURLProvider(Function<VariableManager, List<String>> iconURLProvider) {
            this.iconURLProvider = Objects.requireNonNull(iconURLProvider);
            return this;
        }

        public Builder itemsProvider(Function<VariableManager, List<?>> itemsProvider) {
            this.itemsProvider = Objects.requireNonNull(itemsProvider);
            return this;
        }

        public Builder itemIdProvider(Function<VariableManager, String> itemIdProvider) {
            this.itemIdProvider = Objects.requireNonNull(itemIdProvider);
            return this;
        }

        public Builder itemKindProvider(Function<VariableManager, String> itemKindProvider) {
            this.itemKindProvider = Objects.requireNonNull(itemKindProvider);
            return this;
        }

        public Builder itemLabelProvider(Function<VariableManager, String> itemLabelProvider) {
            this.itemLabelProvider = Objects.requireNonNull(itemLabelProvider);
            return this;
        }

        public Builder itemIconURLProvider(Function<VariableManager, List<String>> itemIconURLProvider) {
            this.itemIconURLProvider = Objects.requireNonNull(itemIconURLProvider);
            return this;
        }

        public Builder itemClickHandlerProvider(Function<VariableManager, IStatus> itemClickHandlerProvider) {
            this.itemClickHandlerProvider = Objects.requireNonNull(itemClickHandlerProvider);
            return this;
        }

        public Builder itemDeletableProvider(Predicate<VariableManager> itemDeletableProvider) {
            this.itemDeletableProvider = Objects.requireNonNull(itemDeletableProvider);
            return this;
        }

        public Builder itemDeleteHandlerProvider(Function<VariableManager, IStatus> itemDeleteHandlerProvider) {
            this.itemDeleteHandlerProvider = Objects.requireNonNull(itemDeleteHandlerProvider);
            return this;
        }

        public Builder styleProvider(Function<VariableManager, ListStyle> styleProvider) {
            this.styleProvider = Objects.requireNonNull(styleProvider);
            return this;
        }

        /**
         * build() passes all eighteen provider fields through unchecked, so any provider not set
         * stays null in the record and fails only when first called; the Sirius builder instead
         * runs Objects.requireNonNull on its required providers in build() and throws at
         * construction.
         */
        public ListDescription build() {
            return new ListDescription(this.id, this.diagnosticsProvider, this.helpTextProvider, this.idProvider, this.isReadOnlyProvider, this.kindProvider, this.labelProvider, this.messageProvider, this.targetObjectIdProvider, this.iconURLProvider, this.itemsProvider, this.itemIdProvider, this.itemKindProvider, this.itemLabelProvider, this.itemIconURLProvider, this.itemClickHandlerProvider, this.itemDeletableProvider, this.itemDeleteHandlerProvider, this.styleProvider);
        }
    }
}
