/*
 * Handles the updatePolarionAttachmentConfiguration mutation. The input argument is converted into
 * an UpdatePolarionAttachmentConfigurationInput, and its configuration is saved as a custom option
 * of the given OSLC association. A success payload echoing the request id and the submitted
 * configuration is then returned.
 */
package fr.brarivan.perseus.server.polarion.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationOptionsService;
import fr.brarivan.perseus.server.polarion.app.graphql.UpdatePolarionAttachmentConfigurationInput;
import fr.brarivan.perseus.server.polarion.app.graphql.UpdatePolarionAttachmentConfigurationSuccessPayload;
import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher used to resolve the updatePolarionAttachmentConfiguration field.
 * 
 */
@MutationDataFetcher(type = "Mutation", field = "updatePolarionAttachmentConfiguration")
public class MutationUpdatePolarionAttachmentConfigurationDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private final ObjectMapper objectMapper;
	private final IOslcAssociationOptionsService oslcAssociationOptionsService;

	public MutationUpdatePolarionAttachmentConfigurationDataFetcher(ObjectMapper objectMapper, IOslcAssociationOptionsService oslcAssociationOptionsService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.oslcAssociationOptionsService = Objects.requireNonNull(oslcAssociationOptionsService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		UpdatePolarionAttachmentConfigurationInput input = this.objectMapper.convertValue(argument, UpdatePolarionAttachmentConfigurationInput.class);
		// The configuration is stored under the fixed key polarion.attachment.configuration, so
		// anything reading this option must use the same key. Saving happens before the payload is
		// built, so an exception from the service propagates instead of a success being returned.
		this.oslcAssociationOptionsService.saveOslcAssociationCustomOption(input.oslcAssociationId(), "polarion.attachment.configuration", input.configuration());
		PolarionAttachmentConfiguration configuration = input.configuration();
		// The payload carries the configuration as submitted, not a value read back from storage.
		return new UpdatePolarionAttachmentConfigurationSuccessPayload(input.id(), configuration);
	}
}
