package fr.brarivan.perseus.server.services.api.dto.versioning;

import fr.brarivan.perseus.server.versioning.IBaseline;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The create baseline response.
 * 
 * @param id       the UUID of CreateBaselineSuccessPayload.
 * @param baseline {@link IBaseline}.
 * 
 */
public record CreateBaselineSuccessPayload(UUID id, IBaseline baseline) implements IPayload {

	/**
	 * Constructor with non null checks on parameters.
	 * 
	 * @param id       the UUID of CreateBaselineSuccessPayload.
	 * @param baseline {@link IBaseline}.
	 */
	public CreateBaselineSuccessPayload(UUID id, IBaseline baseline) {
		// A success payload must always carry the created baseline, so a null baseline fails at
		// construction.
		this.id = Objects.requireNonNull(id);
		this.baseline = Objects.requireNonNull(baseline);
	}
}
