/*
 * Save operation for deletion. Inside the transaction it loads the model entity by the DTO's id,
 * logs the request, and returns the model's uid without changing any data. The constructor hands
 * every collaborator to the superclass unchanged.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.model.IModelLinkChangeManager;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.time.Clock;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.transaction.TransactionStatus;

/**
 * Dummy delete operation, not implemented.
 * 
 * This class provides a <em>no-op</em> behavior.
 */
public final class ModelDeleteOperation extends AbstractModelSaveOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelDeleteOperation.class);

    public ModelDeleteOperation(ModelSaveInput input, IMetamodelRegistry mmRegistry, IModelLinkChangeManager modelLinkChangeManager, @Qualifier("modelMessageSourceAccessor") MessageSourceAccessor msgAccessor,
            ApplicationEventPublisher eventPublisher, Clock clock, UUID accountId, IPerseusFactory perseusFactory,
            IImageRepository imageRepo, IModelRepository modelRepo, IModelObjectRepository modelObjectRepo) {
        // All collaborators go straight to the superclass, which holds the fields used below, such
        // as modelRepo, modelDTO and model.
        super(input,mmRegistry,modelLinkChangeManager,msgAccessor,eventPublisher,clock,accountId,perseusFactory,imageRepo,modelRepo,modelObjectRepo);
    }

    /**
     * The lookup uses Optional.get, so a DTO id with no stored model throws NoSuchElementException
     * and the transaction fails. This also assigns the shared model field.
     */
    @Override
    public Long doInTransaction(TransactionStatus status) {
        // The model is read as the update reads it, and left as it is.
        this.model = this.modelRepo.findById(this.modelDTO.getId()).get();
        // The guard skips building the concatenated message when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Beginning DELETE model" + model.getUid());
        }

        // TODO implement DELETE behavior
        LOGGER.warn(String.format("DELETE of model %d requested but not supported by current implementation will result in a NOOP.", model.getUid()));

        // The uid of the loaded model is the transaction result, even though nothing was deleted.
        return model.getUid();
    }

}
