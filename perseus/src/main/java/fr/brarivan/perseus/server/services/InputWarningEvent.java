/*
 * Spring application event that carries a warning message for the input with a given id. The
 * message must be non-null, but the id may be null.
 */
package fr.brarivan.perseus.server.services;

import java.util.Objects;
import java.util.UUID;

import org.springframework.context.ApplicationEvent;

public class InputWarningEvent extends ApplicationEvent {

	private static final long serialVersionUID = -4268444205136306388L;

	private final UUID inputId;

	private final String message;

	public InputWarningEvent(UUID inputId, String message, Object source) {
		super(source);
		this.inputId = inputId;
		this.message = Objects.requireNonNull(message);
	}

	public UUID getInputId() {
		return inputId;
	}

	public String getMessage() {
		return message;
	}
}
