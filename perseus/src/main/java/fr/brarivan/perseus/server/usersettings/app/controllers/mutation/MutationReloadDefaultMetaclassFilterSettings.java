/*
 * Handles the reloadDefaultMetaclassFilterSettings GraphQL mutation: it converts the input
 * argument, asks the metaclass filter supplier to reload its default settings, and returns them in
 * a success payload. No user settings are read or written here. Each request is logged with the
 * authenticated user name and request id before and after the reload, and a failed reload is
 * logged at warn level.
 */
package fr.brarivan.perseus.server.usersettings.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.usersettings.app.ReloadDefaultMetaclassFilterSettingsInput;
import fr.brarivan.perseus.server.usersettings.app.ReloadDefaultMetaclassFilterSettingsSuccessPayload;
import fr.brarivan.perseus.server.usersettings.services.MetaclassFilter;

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

@MutationDataFetcher(type = "Mutation", field = "reloadDefaultMetaclassFilterSettings")
public class MutationReloadDefaultMetaclassFilterSettings implements IDataFetcherWithFieldCoordinates<IPayload> {
    private static final Logger LOG = LoggerFactory.getLogger(MutationReloadDefaultMetaclassFilterSettings.class);
    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final MetaclassFilter.MetaclassFilterSupplier metaclassFilterSupplier;


    public MutationReloadDefaultMetaclassFilterSettings(
            ObjectMapper objectMapper,
            IExceptionWrapper exceptionWrapper,
            MetaclassFilter.MetaclassFilterSupplier metaclassFilterSupplier) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.metaclassFilterSupplier = Objects.requireNonNull(metaclassFilterSupplier);
    }

    @Override
    public IPayload get(final DataFetchingEnvironment environment) throws Exception {
        final Object argument = environment.getArgument("input");
        // Jackson maps the raw "input" argument onto the record outside the exception wrapper, so
        // a missing id, which the record constructor rejects, surfaces as an exception rather than
        // an error payload.
        final ReloadDefaultMetaclassFilterSettingsInput input = this.objectMapper.convertValue(argument, ReloadDefaultMetaclassFilterSettingsInput.class);

        // The guard skips the formatting and the security context lookup when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to reload default metaclass filters from disk submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id()));
        }

        // The reload runs inside the wrapper, so the result is either this success payload or the
        // ErrorPayload checked below.
        final IPayload payload = this.exceptionWrapper.wrap(() -> new ReloadDefaultMetaclassFilterSettingsSuccessPayload(input.id(), this.metaclassFilterSupplier.reloadDefaultSettings()), input);

        // The warn call is not guarded, so its message is always formatted when the reload fails.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to reload default metaclass filters from disk failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to reload default metaclass filters from disk successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
        }

        return payload;
    }
}
