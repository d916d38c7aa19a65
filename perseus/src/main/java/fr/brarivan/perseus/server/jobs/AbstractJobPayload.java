package fr.brarivan.perseus.server.jobs;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;

/**
 * Result of a job: its outcome and a message. Stored as JSON in the job's result column, the "kind"
 * property naming the concrete payload.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({ @JsonSubTypes.Type(value = PublishModelPayload.class, name = "publishModel") })
public abstract class AbstractJobPayload {

	private JobOutcome outcome;
	private String message;

	public JobOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(JobOutcome outcome) {
		this.outcome = outcome;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
