/*
 * Fans one ExtResChangeInput out into LINK_CHANGE notifications, one per model that the repository
 * reports as referring to the changed external resource. The input's extResId is looked up through
 * IMOExtResourceRepository. For each returned model id, a ChangeDescription is emitted, keyed by
 * that model's representation id and carrying the original input. This handler emits to the
 * change-description sink only.
 */
package fr.brarivan.perseus.server.oslc.handlers;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.oslc.api.graphql.ExtResChangeInput;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.util.SinksUtil;

import java.util.List;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IEditingContextEventHandler;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Sinks;

/**
 * Event handler for {@link ExtResChangeInput} input.
 *
 */
@Component
public class ExtResEventHandler implements IEditingContextEventHandler {

	/**
	 * Injected by Spring field injection; handle dereferences it, so it must be set before any
	 * input arrives.
	 */
	@Autowired
	private IMOExtResourceRepository moExtResourceRepository;

	@Override
	public boolean canHandle(IEditingContext editingContext, IInput input) {
		return input instanceof ExtResChangeInput;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IEditingContext editingContext, IInput input) {

		// Cast relies on canHandle; an empty list means no notification is emitted.
		final List<Long> modelIds = this.moExtResourceRepository.getReferringModelIds(((ExtResChangeInput) input).extResId());
		// Duplicate model ids would produce duplicate change descriptions, since nothing is
		// filtered. A failed emission is passed on for its result and the loop continues with the
		// next model.
		for (Long modelId : modelIds) {
			final Sinks.EmitResult cdEmitResult = changeDescriptionSink.tryEmitNext(new ChangeDescription("LINK_CHANGE", PerseusRepresentationUtils.toModelRepId(modelId), input));
			SinksUtil.logEmitResult(cdEmitResult, input, "Change Description sink");
		}
	}

}
