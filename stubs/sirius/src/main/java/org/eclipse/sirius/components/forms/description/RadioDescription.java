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
 * Describes a group of radio buttons.
 */
public record RadioDescription(
        String id,
        Function<VariableManager, List<?>> diagnosticsProvider,
        Function<VariableManager, String> helpTextProvider,
        Function<VariableManager, String> idProvider,
        Predicate<VariableManager> isReadOnlyProvider,
        Function<Object, String> kindProvider,
        Function<VariableManager, String> labelProvider,
        Function<Object, String> messageProvider,
        Function<VariableManager, String> targetObjectIdProvider,
        Function<VariableManager, List<?>> optionsProvider,
        Function<VariableManager, String> optionIdProvider,
        Function<VariableManager, String> optionLabelProvider,
        Predicate<VariableManager> optionSelectedProvider,
        BiFunction<VariableManager, String, IStatus> newValueHandler) implements AbstractControlDescription {

    public static Builder newRadioDescription(String id) {
        return new Builder(id);
    }

    /**
     * Collects the providers of a {@link RadioDescription}.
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

        private Function<VariableManager, List<?>> optionsProvider;

        private Function<VariableManager, String> optionIdProvider;

        private Function<VariableManager, String> optionLabelProvider;

        private Predicate<VariableManager> optionSelectedProvider;

        private BiFunction<VariableManager, String, IStatus> newValueHandler;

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

        public Builder optionsProvider(Function<VariableManager, List<?>> optionsProvider) {
            this.optionsProvider = Objects.requireNonNull(optionsProvider);
            return this;
        }

        public Builder optionIdProvider(Function<VariableManager, String> optionIdProvider) {
            this.optionIdProvider = Objects.requireNonNull(optionIdProvider);
            return this;
        }

        public Builder optionLabelProvider(Function<VariableManager, String> optionLabelProvider) {
            this.optionLabelProvider = Objects.requireNonNull(optionLabelProvider);
            return this;
        }

        public Builder optionSelectedProvider(Predicate<VariableManager> optionSelectedProvider) {
            this.optionSelectedProvider = Objects.requireNonNull(optionSelectedProvider);
            return this;
        }

        public Builder newValueHandler(BiFunction<VariableManager, String, IStatus> newValueHandler) {
            this.newValueHandler = Objects.requireNonNull(newValueHandler);
            return this;
        }

        /**
         * build() copies every field unchecked, so any option provider, handler or other provider
         * left unset becomes null in the record and surfaces only on first use; the Sirius builder
         * instead requires its mandatory providers with Objects.requireNonNull when build() runs.
         */
        public RadioDescription build() {
            return new RadioDescription(this.id, this.diagnosticsProvider, this.helpTextProvider, this.idProvider, this.isReadOnlyProvider, this.kindProvider, this.labelProvider, this.messageProvider, this.targetObjectIdProvider, this.optionsProvider, this.optionIdProvider, this.optionLabelProvider, this.optionSelectedProvider, this.newValueHandler);
        }
    }
}
