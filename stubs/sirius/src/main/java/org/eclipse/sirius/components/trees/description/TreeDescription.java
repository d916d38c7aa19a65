// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.trees.description;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.eclipse.sirius.components.representations.IRepresentationDescription;
import org.eclipse.sirius.components.representations.IStatus;
import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Describes a tree representation.
 */
public record TreeDescription(
        String id,
        String label,
        Function<VariableManager, String> idProvider,
        Function<VariableManager, String> treeItemIdProvider,
        Function<VariableManager, String> kindProvider,
        Function<VariableManager, StyledString> labelProvider,
        Function<VariableManager, StyledString> treeItemLabelProvider,
        Function<VariableManager, String> targetObjectIdProvider,
        Function<VariableManager, Object> parentObjectProvider,
        Function<VariableManager, Object> treeItemObjectProvider,
        Function<VariableManager, List<String>> iconURLsProvider,
        Function<VariableManager, List<String>> treeItemIconURLsProvider,
        Predicate<VariableManager> editableProvider,
        Predicate<VariableManager> deletableProvider,
        Predicate<VariableManager> selectableProvider,
        Function<VariableManager, List<?>> elementsProvider,
        Predicate<VariableManager> hasChildrenProvider,
        Function<VariableManager, List<?>> childrenProvider,
        Predicate<VariableManager> canCreatePredicate,
        Function<VariableManager, IStatus> deleteHandler,
        BiFunction<VariableManager, String, IStatus> renameHandler) implements IRepresentationDescription {

    @Override
    public String getId() {
        return this.id;
    }

    public static Builder newTreeDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link TreeDescription}.
     */
    public static final class Builder {

        private final String id;

        private String label;

        private Function<VariableManager, String> idProvider;

        private Function<VariableManager, String> treeItemIdProvider;

        private Function<VariableManager, String> kindProvider;

        private Function<VariableManager, StyledString> labelProvider;

        private Function<VariableManager, StyledString> treeItemLabelProvider;

        private Function<VariableManager, String> targetObjectIdProvider;

        private Function<VariableManager, Object> parentObjectProvider;

        private Function<VariableManager, Object> treeItemObjectProvider;

        private Function<VariableManager, List<String>> iconURLsProvider;

        private Function<VariableManager, List<String>> treeItemIconURLsProvider;

        private Predicate<VariableManager> editableProvider;

        private Predicate<VariableManager> deletableProvider;

        private Predicate<VariableManager> selectableProvider;

        private Function<VariableManager, List<?>> elementsProvider;

        private Predicate<VariableManager> hasChildrenProvider;

        private Function<VariableManager, List<?>> childrenProvider;

        private Predicate<VariableManager> canCreatePredicate;

        private Function<VariableManager, IStatus> deleteHandler;

        private BiFunction<VariableManager, String, IStatus> renameHandler;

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

        public Builder treeItemIdProvider(Function<VariableManager, String> treeItemIdProvider) {
            this.treeItemIdProvider = Objects.requireNonNull(treeItemIdProvider);
            return this;
        }

        public Builder kindProvider(Function<VariableManager, String> kindProvider) {
            this.kindProvider = Objects.requireNonNull(kindProvider);
            return this;
        }

        public Builder labelProvider(Function<VariableManager, StyledString> labelProvider) {
            this.labelProvider = Objects.requireNonNull(labelProvider);
            return this;
        }

        public Builder treeItemLabelProvider(Function<VariableManager, StyledString> treeItemLabelProvider) {
            this.treeItemLabelProvider = Objects.requireNonNull(treeItemLabelProvider);
            return this;
        }

        public Builder targetObjectIdProvider(Function<VariableManager, String> targetObjectIdProvider) {
            this.targetObjectIdProvider = Objects.requireNonNull(targetObjectIdProvider);
            return this;
        }

        public Builder parentObjectProvider(Function<VariableManager, Object> parentObjectProvider) {
            this.parentObjectProvider = Objects.requireNonNull(parentObjectProvider);
            return this;
        }

        public Builder treeItemObjectProvider(Function<VariableManager, Object> treeItemObjectProvider) {
            this.treeItemObjectProvider = Objects.requireNonNull(treeItemObjectProvider);
            return this;
        }

        public Builder iconURLsProvider(Function<VariableManager, List<String>> iconURLsProvider) {
            this.iconURLsProvider = Objects.requireNonNull(iconURLsProvider);
            return this;
        }

        public Builder treeItemIconURLsProvider(Function<VariableManager, List<String>> treeItemIconURLsProvider) {
            this.treeItemIconURLsProvider = Objects.requireNonNull(treeItemIconURLsProvider);
            return this;
        }

        public Builder editableProvider(Predicate<VariableManager> editableProvider) {
            this.editableProvider = Objects.requireNonNull(editableProvider);
            return this;
        }

        public Builder deletableProvider(Predicate<VariableManager> deletableProvider) {
            this.deletableProvider = Objects.requireNonNull(deletableProvider);
            return this;
        }

        public Builder selectableProvider(Predicate<VariableManager> selectableProvider) {
            this.selectableProvider = Objects.requireNonNull(selectableProvider);
            return this;
        }

        public Builder elementsProvider(Function<VariableManager, List<?>> elementsProvider) {
            this.elementsProvider = Objects.requireNonNull(elementsProvider);
            return this;
        }

        public Builder hasChildrenProvider(Predicate<VariableManager> hasChildrenProvider) {
            this.hasChildrenProvider = Objects.requireNonNull(hasChildrenProvider);
            return this;
        }

        public Builder childrenProvider(Function<VariableManager, List<?>> childrenProvider) {
            this.childrenProvider = Objects.requireNonNull(childrenProvider);
            return this;
        }

        public Builder canCreatePredicate(Predicate<VariableManager> canCreatePredicate) {
            this.canCreatePredicate = Objects.requireNonNull(canCreatePredicate);
            return this;
        }

        public Builder deleteHandler(Function<VariableManager, IStatus> deleteHandler) {
            this.deleteHandler = Objects.requireNonNull(deleteHandler);
            return this;
        }

        public Builder renameHandler(BiFunction<VariableManager, String, IStatus> renameHandler) {
            this.renameHandler = Objects.requireNonNull(renameHandler);
            return this;
        }

        /**
         * A setter that was never called leaves null in its field, and this build() passes that
         * null into the record without a check, so the tree description gets built anyway; the
         * public Sirius builder instead checks each value with Objects.requireNonNull when it
         * builds and throws on one that is missing.
         */
        public TreeDescription build() {
            return new TreeDescription(this.id, this.label, this.idProvider, this.treeItemIdProvider, this.kindProvider, this.labelProvider, this.treeItemLabelProvider, this.targetObjectIdProvider, this.parentObjectProvider, this.treeItemObjectProvider, this.iconURLsProvider, this.treeItemIconURLsProvider, this.editableProvider, this.deletableProvider, this.selectableProvider, this.elementsProvider, this.hasChildrenProvider, this.childrenProvider, this.canCreatePredicate, this.deleteHandler, this.renameHandler);
        }
    }
}
