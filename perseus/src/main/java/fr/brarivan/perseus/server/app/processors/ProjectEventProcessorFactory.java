/*
 * Sirius factory for project event processors: canHandle accepts a representation id only when the
 * editing context is a ProjectEditingContext with that same project id, and the processor is then
 * built for that project with a new subscription manager.
 */
package fr.brarivan.perseus.server.app.processors;

import fr.brarivan.perseus.server.app.data.ProjectEditingContext;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessorFactory;
import org.eclipse.sirius.components.collaborative.api.ISubscriptionManagerFactory;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.springframework.stereotype.Service;

/**
 * Builds the event processor of a project, whose representation id is the project id (the perseusProjectEvent
 * subscription).
 */
@Service
public class ProjectEventProcessorFactory implements IRepresentationEventProcessorFactory {

	private final ISubscriptionManagerFactory subscriptionManagerFactory;

	public ProjectEventProcessorFactory(ISubscriptionManagerFactory subscriptionManagerFactory) {
		this.subscriptionManagerFactory = Objects.requireNonNull(subscriptionManagerFactory);
	}

	@Override
	public boolean canHandle(IEditingContext editingContext, String representationId) {
		// A null representationId gives false, as does any other context type.
		return editingContext instanceof ProjectEditingContext projectEditingContext && projectEditingContext.getProjectId().equals(representationId);
	}

	@Override
	public Optional<IRepresentationEventProcessor> createRepresentationEventProcessor(IEditingContext editingContext, String representationId) {
		// The cast relies on canHandle having passed for this context; each processor gets its own
		// subscription manager.
		return Optional.of(new ProjectEventProcessor(((ProjectEditingContext) editingContext).getProjectId(), this.subscriptionManagerFactory.create()));
	}

}
