/*
 * Handles the resetMetaclassFilterSettings GraphQL mutation: it deletes the user's stored settings
 * under the "metaclass-filter" key and returns the supplier's default settings. The Viewer query
 * fetcher serves the supplier's defaults whenever the key has no stored value, so this payload
 * lines up with what the next query sees. Submission, success and failure are each logged with the
 * authenticated user name and request id.
 */
package fr.brarivan.perseus.server.usersettings.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.usersettings.app.ResetMetaclassFilterSettingsInput;
import fr.brarivan.perseus.server.usersettings.app.ResetMetaclassFilterSettingsSuccessPayload;
import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;
import fr.brarivan.perseus.server.usersettings.services.MetaclassFilter;
import fr.brarivan.perseus.server.usersettings.services.api.IUserSettingsService;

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

@MutationDataFetcher(type = "Mutation", field = "resetMetaclassFilterSettings")
public class MutationResetMetaclassFilterSettings implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationResetMetaclassFilterSettings.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IUserSettingsService userSettingsService;

    private final MetaclassFilter.MetaclassFilterSupplier metaclassFilterSupplier;

    public MutationResetMetaclassFilterSettings(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IUserSettingsService userSettingsService,
                                                MetaclassFilter.MetaclassFilterSupplier metaclassFilterSupplier) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.userSettingsService = Objects.requireNonNull(userSettingsService);
        this.metaclassFilterSupplier = Objects.requireNonNull(metaclassFilterSupplier);
    }

    @Override
    public IPayload get(final DataFetchingEnvironment environment) throws Exception {
        final Object argument = environment.getArgument("input");
        // Conversion happens before the wrapper, so a bad or missing input argument raises an
        // exception instead of producing an error payload.
        final ResetMetaclassFilterSettingsInput input = this.objectMapper.convertValue(argument, ResetMetaclassFilterSettingsInput.class);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to reset the 'Metaclass Filter' user settings to defaults submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id()));
        }

        final IPayload payload = this.exceptionWrapper.wrap(() -> {
            // Clearing comes first: if it throws, the defaults are never fetched and no success
            // payload is built.
            this.userSettingsService.clear("metaclass-filter");
            // Uses getDefaultSettings rather than reloadDefaultSettings, the same call the Viewer
            // query fetcher makes for users without stored settings.
            MetaclassFilterSettingsDTO defaultSettings = this.metaclassFilterSupplier.getDefaultSettings();

            // The payload constructor rejects null defaults, turning a missing default into a
            // failure of this block.
            return new ResetMetaclassFilterSettingsSuccessPayload(input.id(), defaultSettings);
        }, input);

        // Failures here are logged at info level, so they appear only when info logging is
        // enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.info(String.format("%s - Request '%s' to reset the 'Metaclass Filter' user settings to defaults failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to reset the 'Metaclass Filter' user settings to defaults successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
        }

        return payload;
    }
}
