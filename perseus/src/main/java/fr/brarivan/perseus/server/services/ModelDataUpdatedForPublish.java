/*
 * Model-updated event that also carries the id of the project the model belongs to, and derives
 * the model id from the save input.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.time.Clock;
import java.util.Objects;

/**
 * Given model data has been updated.
 */
public class ModelDataUpdatedForPublish extends AbstractModelDataUpdated<ModelSaveInput> {
    private static final long serialVersionUID = 1L;

    private final String projectId;

    public ModelDataUpdatedForPublish(Object source, ModelSaveInput input, String projectId) {
        super(source, input);
        // A null project id throws NullPointerException at construction.
        this.projectId = Objects.requireNonNull(projectId);
    }

    public ModelDataUpdatedForPublish(Object source, ModelSaveInput input, Clock clock, String projectId) {
        super(source, input, clock);
        this.projectId = Objects.requireNonNull(projectId);
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public long getModelId() {
        // Follows the inherited input through its model update to the model DTO, so the id is the
        // one that was submitted for saving.
        return this.input.modelUpdate().getModelDTO().getId();
    }
}
