/*
 * Bundles the request id, the account id and the model update used to save a model; the nested
 * builder assembles one through chained with-methods.
 */
package fr.brarivan.perseus.server.services.api.model;

import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input of the modelSave GraphQL mutation.
 */
public record ModelSaveInput(UUID id, UUID accountId, ModelUpdateDTO modelUpdate) implements IInput {

	public static ModelSaveInputBuilder builder() {
		return new ModelSaveInputBuilder();
	}
	
	/**
	 * Each with-method rejects null, but build() checks nothing, so a field that was never set
	 * reaches the record as null.
	 */
	public static final class ModelSaveInputBuilder {
		private UUID id;
		private UUID accountId;
		private ModelUpdateDTO modelUpdate;

		/**
		 * Private, so builders come only from ModelSaveInput.builder().
		 */
		private ModelSaveInputBuilder() {
		}

		public ModelSaveInputBuilder withId(UUID anId) {
			this.id = Objects.requireNonNull(anId);
			return this;
		}

		public ModelSaveInputBuilder withAccountId(UUID anId) {
			this.accountId = Objects.requireNonNull(anId);
			return this;
		}

		public ModelSaveInputBuilder withModelUpdate(ModelUpdateDTO aModelUpdate) {
			this.modelUpdate = Objects.requireNonNull(aModelUpdate);
			return this;
		}

		public ModelSaveInput build() {
			return new ModelSaveInput(id, accountId, modelUpdate);
		}
	}
}
