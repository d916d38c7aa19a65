/*
 * Writes one info log line after the transaction that published a model commits, naming the
 * current user, the model's name and id, and the project id taken from the publish event; entries
 * go under the ModelService logger.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.dto.model.ModelDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TriggerLogOnModelPublishSuccess {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModelService.class);

	@TransactionalEventListener
	public void onPublicationSuccess(ModelDataUpdatedForPublish event) {
		// The guard skips reading the security context and building the message when info logging
		// is off.
		if (LOGGER.isInfoEnabled()) {
			// Requires a non-null authentication in the security context of the thread running
			// this listener.
			String userName = SecurityContextHolder.getContext().getAuthentication().getName();
			ModelDTO modelDTO = event.getInput().modelUpdate().getModelDTO();
			String projectId = event.getProjectId().toString();
			LOGGER.info(String.format("%s - Model '%s' with id = %d successfully published in project with id '%s'",
					userName, modelDTO.getName(), modelDTO.getId(), projectId));
		}
	}
}
