/*
 * Spring application event that reports a failed model update, carrying the save input and the
 * throwable that caused the failure.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.time.Clock;

import org.springframework.context.ApplicationEvent;

public class ModelDataUpdateFailed extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    protected final transient ModelSaveInput input;

    /**
     * Transient like the input, so both values are dropped if the event is serialized.
     */
    protected final transient Throwable cause;

    public ModelDataUpdateFailed(Object source, ModelSaveInput input, Throwable cause) {
        super(source);
        this.input = input;
        this.cause = cause;
    }

    /**
     * The clock sets the event timestamp instead of the system clock.
     */
    public ModelDataUpdateFailed(Object source, ModelSaveInput input, Clock clock, Throwable cause) {
        super(source, clock);
        this.input = input;
        this.cause = cause;
    }

    public ModelSaveInput getInput() {
        return input;
    }

    public Throwable getCause() {
        return cause;
    }

}
