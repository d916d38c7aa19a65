// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.infrastructure.configuration.editingcontext;

import org.eclipse.sirius.components.collaborative.api.IEditingContextEventProcessorRegistry;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.eclipse.sirius.web.starter.EditingContextDispatcher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Gives the dispatcher of the inputs to the editing contexts.
 */
@Configuration
public class EditingContextDispatcherConfiguration {

    @Bean
    IEditingContextDispatcher editingContextDispatcher(IEditingContextEventProcessorRegistry editingContextEventProcessorRegistry, IMessageService messageService) {
        return new EditingContextDispatcher(editingContextEventProcessorRegistry, messageService);
    }
}
