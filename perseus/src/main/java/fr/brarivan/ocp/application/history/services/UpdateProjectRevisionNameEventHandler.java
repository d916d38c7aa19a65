/*
 * Handles requests to rename a project revision, with the project revision application service
 * producing the payload itself. canHandle accepts only UpdateProjectRevisionNameInput. handle
 * defaults to an error payload and keeps it when the input is of another type or the delegate
 * throws. In a finally block it always emits the payload followed by exactly one NOTHING change
 * description for the editing context.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.dto.UpdateProjectRevisionNameInput;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionApplicationService;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Sinks;

@Service
public class UpdateProjectRevisionNameEventHandler implements IEditingContextEventHandler {

	private final IProjectRevisionApplicationService projectRevisionApplicationService;

	private final IMessageService messageService;

	private final Counter counter;

	/**
	 * Dependencies are checked with requireNonNull, and the counter is registered under the shared
	 * handler meter name, tagged with this class's simple name.
	 */
	public UpdateProjectRevisionNameEventHandler(IProjectRevisionApplicationService projectRevisionApplicationService, IMessageService messageService, MeterRegistry meterRegistry) {
		this.projectRevisionApplicationService = Objects.requireNonNull(projectRevisionApplicationService);
		this.messageService = Objects.requireNonNull(messageService);
		// @formatter:off
		this.counter = Counter.builder("siriusweb_eventhandlers")
				.tag("name", this.getClass().getSimpleName())
				.register(meterRegistry);
		// @formatter:on
	}

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		return input instanceof UpdateProjectRevisionNameInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {
		// Counted on every call, including those that end in an error.
		this.counter.increment();

		IPayload payload = new ErrorPayload(input.id(), this.messageService.unexpectedError());

		try {
			if (input instanceof UpdateProjectRevisionNameInput updateProjectRevisionNameInput) {
				// Unlike the restore handler, the delegate's returned payload is emitted as is, so
				// it decides between success and error.
				payload = this.projectRevisionApplicationService.updateProjectRevisionName(updateProjectRevisionNameInput);
			}
		} finally {
			// Runs whether or not the delegate throws; an exception still propagates after both
			// sinks are fed.
			payloadSink.tryEmitValue(payload);
			// Only a NOTHING change description, as it only updates the name of a snapshot.
			changeDescriptionSink.tryEmitNext(new ChangeDescription("NOTHING", editingContext.getId(), input));
		}
	}

}
