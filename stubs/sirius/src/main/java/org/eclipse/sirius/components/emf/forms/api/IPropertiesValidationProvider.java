// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.emf.forms.api;

import java.util.List;
import java.util.function.Function;

import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Gives the providers of the validation messages shown on the widgets of a form.
 */
public interface IPropertiesValidationProvider {

    Function<VariableManager, List<?>> getDiagnosticsProvider();

    Function<Object, String> getKindProvider();

    Function<Object, String> getMessageProvider();

    /**
     * Shows no validation message.
     */
    class NoOp implements IPropertiesValidationProvider {

        @Override
        public Function<VariableManager, List<?>> getDiagnosticsProvider() {
            return variableManager -> List.of();
        }

        @Override
        public Function<Object, String> getKindProvider() {
            return object -> "";
        }

        @Override
        public Function<Object, String> getMessageProvider() {
            return object -> "";
        }
    }
}
