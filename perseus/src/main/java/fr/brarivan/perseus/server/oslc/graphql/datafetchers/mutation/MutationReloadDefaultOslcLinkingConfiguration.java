/*
 * Handles the reloadDefaultOslcLinkingConfiguration mutation. It converts the "input" argument,
 * hands it to IOslcLinkingConfigurationService.reloadDefaultConfiguration inside IExceptionWrapper
 * and returns whatever payload that produces. An ErrorPayload result is logged at warn with its
 * content, and any other result at info.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.graphql.ReloadDefaultOslcLinkingConfigurationInput;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Allows to reload the default OSLC Linking configuration from disk.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "reloadDefaultOslcLinkingConfiguration")
public class MutationReloadDefaultOslcLinkingConfiguration implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationReloadDefaultOslcLinkingConfiguration.class);

	private final ObjectMapper objectMapper;
	private final IExceptionWrapper exceptionWrapper;
	private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

	/**
	 * Each dependency is required non-null, so a null argument throws NullPointerException at
	 * construction rather than on a request.
	 */
	public MutationReloadDefaultOslcLinkingConfiguration(ObjectMapper objectMapper,
			IExceptionWrapper exceptionWrapper, IOslcLinkingConfigurationService oslcLinkingConfigurationService) {

		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		ReloadDefaultOslcLinkingConfigurationInput input = objectMapper.convertValue(argument, ReloadDefaultOslcLinkingConfigurationInput.class);

		if (LOG.isInfoEnabled()) {
			// Info logs are guarded by isInfoEnabled, so the message is only formatted when it
			// will be written. Each log reads the user name from the Spring Security context,
			// which must hold an Authentication.
			LOG.info(String.format("%s - Request '%s' to reload the default OSLC Linking configuration from disk submitted.",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id()));
		}

		// The service receives the whole input and builds the payload itself; the wrapper is given
		// the same input alongside the supplier.
		IPayload payload = exceptionWrapper.wrap(
				() -> oslcLinkingConfigurationService.reloadDefaultConfiguration(input),
				input);

		// Success and failure are told apart only by payload type, since the wrapper returns a
		// single IPayload in both cases.
		if (payload instanceof ErrorPayload) {
			ErrorPayload errorPayload = (ErrorPayload) payload;
			LOG.warn(String.format("%s - Request '%s' to reload the default OSLC Linking configuration from disk failed: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), errorPayload));
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Request '%s' to reload the default OSLC Linking configuration from disk successful.",
						SecurityContextHolder.getContext().getAuthentication().getName(),
						input.id()));
			}
		}
		return payload;
	}

}
