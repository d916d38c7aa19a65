/*
 * Resolves the metaclassFilterSettings field of the GraphQL Viewer type by reading the current
 * user's stored settings under the "metaclass-filter" key and, when none are present, falling back
 * to the supplier's default settings. The same key is written by the update mutation and cleared
 * by the reset mutation, so those two decide which branch this fetcher takes.
 */
package fr.brarivan.perseus.server.usersettings.app.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;
import fr.brarivan.perseus.server.usersettings.services.MetaclassFilter;
import fr.brarivan.perseus.server.usersettings.services.api.IUserSettingsService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "metaclassFilterSettings")
public class MetaclassFilterSettingsDataFetcher implements IDataFetcherWithFieldCoordinates<MetaclassFilterSettingsDTO> {

    private final IUserSettingsService userSettingsService;

    private final MetaclassFilter.MetaclassFilterSupplier metaclassFilterSupplier;

    public MetaclassFilterSettingsDataFetcher(IUserSettingsService userSettingsService, MetaclassFilter.MetaclassFilterSupplier metaclassFilterSupplier) {
        this.userSettingsService = Objects.requireNonNull(userSettingsService);
        this.metaclassFilterSupplier = Objects.requireNonNull(metaclassFilterSupplier);
    }

    @Override
    public MetaclassFilterSettingsDTO get(final DataFetchingEnvironment environment) throws Exception {
        Optional<JsonNode> optDto = this.userSettingsService.get("metaclass-filter");
        final MetaclassFilterSettingsDTO payload;
        if (optDto.isPresent()) {
            // The stored JSON is bound to the DTO with a new mapper, and any serverDefaults value
            // it held is then overridden to false, marking the result as user-owned settings.
            payload = new ObjectMapper().readerFor(MetaclassFilterSettingsDTO.class).readValue(optDto.get(), MetaclassFilterSettingsDTO.class);
            payload.setServerDefaults(Boolean.FALSE);
        } else {
            // Defaults are returned exactly as the supplier provides them, with serverDefaults
            // left untouched.
            payload = this.metaclassFilterSupplier.getDefaultSettings();
        }
        return payload;
    }
}
