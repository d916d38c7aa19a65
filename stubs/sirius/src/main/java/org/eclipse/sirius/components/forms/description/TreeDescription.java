// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.sirius.components.representations.IStatus;
import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Describes a tree widget.
 */
public record TreeDescription(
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
        Function<VariableManager, List<?>> childrenProvider,
        Function<VariableManager, String> nodeIdProvider,
        Function<VariableManager, String> nodeLabelProvider,
        Function<VariableManager, List<String>> nodeIconURLProvider,
        Function<VariableManager, List<String>> nodeEndIconsURLProvider,
        Function<VariableManager, String> nodeKindProvider,
        Predicate<VariableManager> nodeSelectableProvider,
        Predicate<VariableManager> isCheckableProvider,
        Predicate<VariableManager> checkedValueProvider,
        BiFunction<VariableManager, Boolean, IStatus> newCheckedValueHandler,
        Function<VariableManager, List<String>> expandedNodeIdsProvider) implements AbstractControlDescription {

    public static Builder newTreeDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link TreeDescription}.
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

        private Function<VariableManager, List<?>> childrenProvider;

        private Function<VariableManager, String> nodeIdProvider;

        private Function<VariableManager, String> nodeLabelProvider;

        private Function<VariableManager, List<String>> nodeIconURLProvider;

        private Function<VariableManager, List<String>> nodeEndIconsURLProvider;

        private Function<VariableManager, String> nodeKindProvider;

        private Predicate<VariableManager> nodeSelectableProvider;

        private Predicate<VariableManager> isCheckableProvider;

        private Predicate<VariableManager> checkedValueProvider;

        private BiFunction<VariableManager, Boolean, IStatus> newCheckedValueHandler;

        private Function<VariableManager, List<String>> expandedNodeIdsProvider;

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

        public Builder childrenProvider(Function<VariableManager, List<?>> childrenProvider) {
            this.childrenProvider = Objects.requireNonNull(childrenProvider);
            return this;
        }

        public Builder nodeIdProvider(Function<VariableManager, String> nodeIdProvider) {
            this.nodeIdProvider = Objects.requireNonNull(nodeIdProvider);
            return this;
        }

        public Builder nodeLabelProvider(Function<VariableManager, String> nodeLabelProvider) {
            this.nodeLabelProvider = Objects.requireNonNull(nodeLabelProvider);
            return this;
        }

        public Builder nodeIconURLProvider(Function<VariableManager, List<String>> nodeIconURLProvider) {
            this.nodeIconURLProvider = Objects.requireNonNull(nodeIconURLProvider);
            return this;
        }

        public Builder nodeEndIconsURLProvider(Function<VariableManager, List<String>> nodeEndIconsURLProvider) {
            this.nodeEndIconsURLProvider = Objects.requireNonNull(nodeEndIconsURLProvider);
            return this;
        }

        public Builder nodeKindProvider(Function<VariableManager, String> nodeKindProvider) {
            this.nodeKindProvider = Objects.requireNonNull(nodeKindProvider);
            return this;
        }

        public Builder nodeSelectableProvider(Predicate<VariableManager> nodeSelectableProvider) {
            this.nodeSelectableProvider = Objects.requireNonNull(nodeSelectableProvider);
            return this;
        }

        public Builder isCheckableProvider(Predicate<VariableManager> isCheckableProvider) {
            this.isCheckableProvider = Objects.requireNonNull(isCheckableProvider);
            return this;
        }

        public Builder checkedValueProvider(Predicate<VariableManager> checkedValueProvider) {
            this.checkedValueProvider = Objects.requireNonNull(checkedValueProvider);
            return this;
        }

        public Builder newCheckedValueHandler(BiFunction<VariableManager, Boolean, IStatus> newCheckedValueHandler) {
            this.newCheckedValueHandler = Objects.requireNonNull(newCheckedValueHandler);
            return this;
        }

        public Builder expandedNodeIdsProvider(Function<VariableManager, List<String>> expandedNodeIdsProvider) {
            this.expandedNodeIdsProvider = Objects.requireNonNull(expandedNodeIdsProvider);
            return this;
        }

        /**
         * build() hands all twenty provider and handler fields over without checks, so any left
         * unset, such as the children, node or checked-value providers, becomes null in the record
         * and fails only when first invoked; the Sirius builder instead validates its required
         * providers with Objects.requireNonNull in build() and throws at construction.
         */
        public TreeDescription build() {
            return new TreeDescription(this.id, this.diagnosticsProvider, this.helpTextProvider, this.idProvider, this.isReadOnlyProvider, this.kindProvider, this.labelProvider, this.messageProvider, this.targetObjectIdProvider, this.iconURLProvider, this.childrenProvider, this.nodeIdProvider, this.nodeLabelProvider, this.nodeIconURLProvider, this.nodeEndIconsURLProvider, this.nodeKindProvider, this.nodeSelectableProvider, this.isCheckableProvider, this.checkedValueProvider, this.newCheckedValueHandler, this.expandedNodeIdsProvider);
        }
    }
}
