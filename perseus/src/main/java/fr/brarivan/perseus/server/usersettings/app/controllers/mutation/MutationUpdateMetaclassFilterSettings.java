/*
 * Handles the updateMetaclassFilterSettings GraphQL mutation: it replaces the user's stored
 * settings under the "metaclass-filter" key with the filter list from the input and returns those
 * filters in a success payload. The stored value is what the Viewer query fetcher later reads
 * back, marking it as not server defaults. Submission, success and failure are each logged with
 * the authenticated user name and request id.
 */
package fr.brarivan.perseus.server.usersettings.app.controllers.mutation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.usersettings.app.UpdateMetaclassFilterSettingsInput;
import fr.brarivan.perseus.server.usersettings.app.UpdateMetaclassFilterSettingsSuccessPayload;
import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;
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

@MutationDataFetcher(type = "Mutation", field = "updateMetaclassFilterSettings")
public class MutationUpdateMetaclassFilterSettings implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationUpdateMetaclassFilterSettings.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IUserSettingsService userSettingsService;

    public MutationUpdateMetaclassFilterSettings(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IUserSettingsService userSettingsService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.userSettingsService = Objects.requireNonNull(userSettingsService);
    }

    @Override
    public IPayload get(final DataFetchingEnvironment environment) throws Exception {
        final Object argument = environment.getArgument("input");
        // Jackson maps the argument onto the record outside the wrapper; a null id or filter list
        // fails the record constructor and the error propagates as an exception.
        final UpdateMetaclassFilterSettingsInput input = this.objectMapper.convertValue(argument, UpdateMetaclassFilterSettingsInput.class);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to update the 'Metaclass Filter' user settings submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id()));
        }
        final IPayload payload = this.exceptionWrapper.wrap(() -> {
            // Only the filter list is set before saving, so the stored JSON carries whatever
            // serverDefaults value a new DTO holds; the query fetcher overrides it to false on
            // read.
            MetaclassFilterSettingsDTO newSettings = new MetaclassFilterSettingsDTO();
            newSettings.setMetaclassFilters(input.metaclassFilters());
            // The DTO is turned into a JsonNode with the injected mapper, the form the settings
            // service stores.
            final JsonNode jsonNode = this.objectMapper.convertValue(newSettings, JsonNode.class);
            this.userSettingsService.save("metaclass-filter", jsonNode);
            // A second DTO is built for the reply with serverDefaults false, matching what the
            // query fetcher returns for stored settings, and the save runs first so a save that
            // throws never yields a success payload.
            final MetaclassFilterSettingsDTO dto = new MetaclassFilterSettingsDTO();
            dto.setServerDefaults(false);
            dto.setMetaclassFilters(input.metaclassFilters());
            return new UpdateMetaclassFilterSettingsSuccessPayload(input.id(), dto);
        }, input);

        // Failed updates are logged at info level, like the other messages.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.info(String.format("%s - Request '%s' to update the 'Metaclass Filter' user settings failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to update the 'Metaclass Filter' user settings successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload));
        }

        return payload;
    }
}
