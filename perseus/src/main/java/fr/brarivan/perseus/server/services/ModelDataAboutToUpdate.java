/*
 * Spring application event that carries the save input of a model update before it is applied; the
 * clock overload sets the event timestamp.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.time.Clock;

import org.springframework.context.ApplicationEvent;

/**
 * Event sent when the given model data is about to be updated.
 */
public class ModelDataAboutToUpdate extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the input is not serialized with the event, and a deserialized copy holds null
     * here.
     */
    protected final transient ModelSaveInput input;

    public ModelDataAboutToUpdate(Object source, ModelSaveInput input) {
        super(source);
        this.input = input;
    }

    public ModelDataAboutToUpdate(Object source, ModelSaveInput input, Clock clock) {
        super(source, clock);
        this.input = input;
    }

    public ModelSaveInput getInput() {
        return input;
    }
}
