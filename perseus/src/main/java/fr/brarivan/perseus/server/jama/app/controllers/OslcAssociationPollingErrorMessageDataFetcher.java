/*
 * Resolves the jamaPollingErrorMessage field of an OslcAssociationDescriptor by reloading the
 * stored association by uid, reading its JSON options into OslcAssociationOptions and returning
 * the custom entry under jama.polling.errorMessage as text. It returns null when no association
 * has that uid or the entry is absent, so the field is simply empty in those cases.
 */
package fr.brarivan.perseus.server.jama.app.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "OslcAssociationDescriptor", field = "jamaPollingErrorMessage")
public class OslcAssociationPollingErrorMessageDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

    private final IOslcAssociationRepository oslcAssociationRepository;
    private final ObjectMapper objectMapper;

    public OslcAssociationPollingErrorMessageDataFetcher(IOslcAssociationRepository oslcAssociationRepository,
                                                         ObjectMapper objectMapper) {
        this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public String get(DataFetchingEnvironment env) throws Exception {
        OslcAssociationDescriptorDTO entity = env.getSource();

        // The options are read from the repository by the descriptor's uid rather than from the
        // descriptor itself, so each resolution sees what is currently stored.
        Optional<JsonNode> optionsNode = this.oslcAssociationRepository.findById(entity.getUid()).map(IOslcAssociation::getOptions);
        if (optionsNode.isPresent()) {
            // Jackson maps the JSON tree onto the options type; a tree that does not fit raises an
            // exception that leaves this method.
            OslcAssociationOptions options = this.objectMapper.readerFor(OslcAssociationOptions.class).readValue(optionsNode.get());
            Object attribute = options.getCustom().get("jama.polling.errorMessage");
            // Any non-null value is turned into text with toString, so a number stored under the
            // key, say 42, comes back as "42".
            return attribute != null ? attribute.toString() : null;
        }

        return null;
    }
}
