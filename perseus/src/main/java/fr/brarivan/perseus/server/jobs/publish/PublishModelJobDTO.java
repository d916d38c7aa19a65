/*
 * Job DTO for model publishing: the constructor fixes its type, and its result is limited to
 * PublishModelPayload so that readers get a typed result.
 */
package fr.brarivan.perseus.server.jobs.publish;

import fr.brarivan.perseus.server.jobs.AbstractJobDTO;
import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.JobType;

/**
 * Concrete DTO for Jobs of type {@link JobType#PUBLISH_MODEL}.
 *
 * @see PublishModelPayload
 */
public class PublishModelJobDTO extends AbstractJobDTO {

	public PublishModelJobDTO() {
		setType(JobType.PUBLISH_MODEL);
	}

	@Override
	public PublishModelPayload getResult() {
		// Class.cast passes null through, so a job without a result returns null.
		return PublishModelPayload.class.cast(super.getResult());
	}

	@Override
	public void setResult(final AbstractJobPayload result) {
		// Null is accepted to clear the result, and any other payload type is rejected.
		if (result != null && !(result instanceof PublishModelPayload)) {
			throw new IllegalArgumentException();
		}
		super.setResult(result);
	}

}
