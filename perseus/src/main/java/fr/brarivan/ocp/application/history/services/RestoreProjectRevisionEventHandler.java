/*
 * Handles requests to restore a project revision inside an editing context, with the project
 * revision application service doing the restore and supplying the change descriptions to publish.
 * canHandle accepts only RestoreProjectRevisionInput, and handle casts to that type again before
 * delegating. handle starts from an error payload and a single NOTHING change description, and
 * replaces both only when the delegate returns normally. It emits whatever it holds in a finally
 * block, so both sinks receive values even when the delegate throws.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.dto.RestoreProjectRevisionInput;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionApplicationService;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Sinks;

@Service
public class RestoreProjectRevisionEventHandler implements IEditingContextEventHandler {

	private final IProjectRevisionApplicationService projectRevisionApplicationService;

	private final IMessageService messageService;

	private final Counter counter;

	/**
	 * Missing dependencies fail at construction through requireNonNull; the counter uses the same
	 * meter name as the other event handlers and is told apart only by the class-name tag.
	 */
	public RestoreProjectRevisionEventHandler(IProjectRevisionApplicationService projectRevisionApplicationService, IMessageService messageService, MeterRegistry meterRegistry) {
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
		return input instanceof RestoreProjectRevisionInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {
		// Incremented before any work, so calls that end in an error payload are counted too.
		this.counter.increment();

		// Fallback results, kept when the input is not a restore input or when the delegate
		// throws: an error payload carrying the input id, and a NOTHING change for the whole
		// editing context.
		IPayload payload = new ErrorPayload(input.id(), this.messageService.unexpectedError());
		List<ChangeDescription> changeDescriptions = List.of(new ChangeDescription("NOTHING", editingContext.getId(), input));

		try {
			if (input instanceof RestoreProjectRevisionInput restoreProjectRevisionInput) {
				// Both assignments happen only after restoreProjectRevision returns, so an
				// exception leaves the error payload and the NOTHING change in place.
				changeDescriptions = this.projectRevisionApplicationService.restoreProjectRevision(editingContext, restoreProjectRevisionInput);
				payload = new SuccessPayload(input.id());
			}
		} finally {
			// Runs on success and on failure; after emitting, any exception from the delegate
			// still propagates to the caller.
			payloadSink.tryEmitValue(payload);
			changeDescriptions.forEach(changeDescriptionSink::tryEmitNext);
		}

	}

}
