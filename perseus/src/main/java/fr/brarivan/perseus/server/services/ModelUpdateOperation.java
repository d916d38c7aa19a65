/*
 * Updates an existing model inside one transaction. It announces the coming change, then deletes
 * all of the model's stored objects and publishes its images. It then reloads the model row,
 * copies the descriptive fields from the incoming DTO onto it and saves it, and rebuilds the
 * content through the inherited addModelContent. Success and failure each publish their own event.
 * The fields modelDTO, mu, model and input are inherited and must be set by the base class before
 * doInTransaction runs.
 */
package fr.brarivan.perseus.server.services;

import com.fasterxml.jackson.core.JsonProcessingException;

import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.model.IModelLinkChangeManager;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.sql.SQLException;
import java.time.Clock;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.transaction.TransactionStatus;

/**
 * Model update operation.
 *
 */
public final class ModelUpdateOperation extends AbstractModelSaveOperation {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModelUpdateOperation.class);

	public ModelUpdateOperation(ModelSaveInput input, IMetamodelRegistry mmRegistry,
			IModelLinkChangeManager modelLinkChangeManager,
			@Qualifier("modelMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			ApplicationEventPublisher eventPublisher, Clock clock, UUID accountId, IPerseusFactory perseusFactory,
			IImageRepository imageRepo, IModelRepository modelRepo, IModelObjectRepository modelObjectRepo) {
		super(input, mmRegistry, modelLinkChangeManager, msgAccessor, eventPublisher, clock, accountId, perseusFactory,
				imageRepo, modelRepo, modelObjectRepo);
	}

	@Override
	public Long doInTransaction(TransactionStatus status) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Start UPDATE model " + modelDTO.getId());
		}

		// Published before anything is deleted or saved, so listeners see the model as it was
		// before the update.
		this.eventPublisher.publishEvent(new ModelDataAboutToUpdate(this, input, clock));

		// The id is read once and reused for the delete. The object table is emptied wholesale and
		// refilled later by addModelContent, rather than diffed.
		long modelId = modelDTO.getId();

		/* Let's be brutal : drop the existing model objects. */
		this.modelObjectRepo.deleteAllByModelId(modelId);

		this.publishImages();

		// Optional.get() throws NoSuchElementException when no model row has this id. At that
		// point the model's objects have already been deleted in this transaction.
		this.model = this.modelRepo.findById(this.modelDTO.getId()).get();
		this.model.setDescription(this.modelDTO.getDescription());
		this.model.setName(this.modelDTO.getName());
		// The project id comes from mu, not from modelDTO, unlike the other copied fields.
		this.model.setProjectId(this.mu.getProjectId());
		this.model.setIconHash(this.modelDTO.getIconHash());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Saving model");
		}

		// The model row is saved before its content is re-added, so addModelContent works against
		// the updated model.
		this.modelRepo.save(this.model);

		try {
			// The success event is sent only after addModelContent returns, and it carries the
			// project id that was just written to the model.
			final long result = this.addModelContent();
			this.eventPublisher.publishEvent(new ModelDataUpdatedForPublish(this, input, clock, mu.getProjectId()));
			return result;
		} catch (JsonProcessingException | SQLException e) {
			// The checked exceptions are reported through an event and then rethrown unchecked,
			// because doInTransaction declares no checked exceptions.
			this.eventPublisher.publishEvent(new ModelDataUpdateFailed(this, this.input, clock, e));
			throw new IllegalStateException(e);
		}
	}

}
