/*
 * Handles the refreshOslcArtifacts mutation. It converts the "input" argument, resolves an
 * optional external configuration for the project, obtains the matching IOslcArtifactService and
 * asks it to refresh the listed artifact URLs. All of that work runs inside IExceptionWrapper. The
 * returned payload is logged as a failure when it is an ErrorPayload and as a success otherwise.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactService;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactServiceProvider;
import fr.brarivan.perseus.server.oslc.api.graphql.RefreshOslcArtifactsInput;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Allows to refresh all selected artifacts.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "refreshOslcArtifacts")
public class MutationRefreshOslcArtifactsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationRefreshOslcArtifactsDataFetcher.class);

	private final ObjectMapper objectMapper;
	private final IExceptionWrapper exceptionWrapper;

	private IExtConfigurationRepository extConfigurationRepository;
	private IOslcArtifactServiceProvider oslcArtifactServiceProvider;

	/**
	 * Each dependency is required non-null, so a null argument throws NullPointerException at
	 * construction rather than on the first request.
	 */
	public MutationRefreshOslcArtifactsDataFetcher(ObjectMapper objectMapper,
			IExceptionWrapper exceptionWrapper,
			IExtConfigurationRepository extConfigurationRepository,
			IOslcArtifactServiceProvider oslcArtifactServiceProvider) {

		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.extConfigurationRepository = Objects.requireNonNull(extConfigurationRepository);
		this.oslcArtifactServiceProvider = Objects.requireNonNull(oslcArtifactServiceProvider);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		RefreshOslcArtifactsInput input = objectMapper.convertValue(argument, RefreshOslcArtifactsInput.class);

		if (LOG.isInfoEnabled()) {
			// The artifact URL count is read outside the wrapper, here and in both outcome logs,
			// so artifactUrls must be non-null or the request throws before or after the wrapped
			// work.
			LOG.info(String.format("%s - Request '%s' in project '%s' to refresh %d artifacts (configuration: %s).",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.projectId(), input.artifactUrls().size(),
					input.configurationUri()));
		}

		// The lookup, the service resolution and the refresh all run in the supplier handed to the
		// wrapper together with the input, and the wrapper's result is what this method returns.
		IPayload payload = exceptionWrapper.wrap(
				() -> {
					// With no configuration URI, the Optional stays empty and the repository is
					// not queried. With a URI, the lookup is scoped to the request's project. An
					// empty lookup result also leaves the Optional empty, so the artifact service
					// is then resolved for the project alone.
					Optional<IExtConfiguration> optConfig = Optional.ofNullable(input.configurationUri())
							.flatMap(configUri -> extConfigurationRepository.findByProjectAndUri(input.projectId(), configUri));
					IOslcArtifactService artifactService = oslcArtifactServiceProvider.get(input.projectId(), optConfig);
					return artifactService.refreshOslcArtifacts(input.id(), input.artifactUrls());
				},
				input);

		// Success and failure are told apart only by payload type, since the wrapper hands back a
		// single IPayload either way.
		if (payload instanceof ErrorPayload) {
			ErrorPayload errorPayload = (ErrorPayload) payload;
			LOG.warn(String.format("%s - Request '%s' in project '%s' to refresh %d artifacts (configuration: %s) failed: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.projectId(), input.artifactUrls().size(),
					input.configurationUri(), errorPayload));
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Request '%s' in project '%s' to refresh %d artifacts successful (configuration: %s).",
						SecurityContextHolder.getContext().getAuthentication().getName(),
						input.id(), input.projectId(), input.artifactUrls().size(),
						input.configurationUri()));
			}
		}
		return payload;
	}
}
