/*
 * Checks that every link type used in a model update's changesets is known to the project's active
 * OSLC linking configuration, returning one message per unknown type. Link types arrive as
 * prefixed names, resolved through each changeset's own prefix-to-namespace map and collected into
 * a set, so each distinct type is checked once. An empty list means the update passes.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.core.JsonProcessingException;

import fr.brarivan.perseus.server.dto.URIRef;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.dto.oslc.ModelLinkChangesetDTO;
import fr.brarivan.perseus.server.dto.oslc.ModelLinkDTO;
import fr.brarivan.perseus.server.oslc.OslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.services.api.IModelUpdateValidator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModelUpdateChangesetsValidator implements IModelUpdateValidator {

    @Autowired
    private IOslcLinkingConfigurationService linkingConfigurationService;

    @Override
    public List<String> validate(ModelUpdateDTO modelUpdate) {
        final Set<URI> linkTypeURIs = new HashSet<>();

        final List<String> res = new ArrayList<>();
        // With no changesets the linking configuration is not loaded and the empty list is
        // returned.
        if (modelUpdate.getChangesetsByRepositoryId() != null) {
            for (ModelLinkChangesetDTO changeSet : modelUpdate.getChangesetsByRepositoryId().values()) {
                changeSet.getChanges().values().stream()
                        .flatMap(Collection::stream)
                        .map(ModelLinkDTO::getLinkType)
                        .forEach(linkTypePName -> {
                            // A prefix missing from this changeset's map is not reported as a
                            // message: the IllegalArgumentException propagates out of validate.
                            final String typeNsURI = Optional.ofNullable(changeSet.getNsUriPrefixes().get(linkTypePName.getPrefix()))
                                    .orElseThrow(() -> new IllegalArgumentException(String.format("Prefix '%s' is not associated to any namespace URI.", linkTypePName.getPrefix())));
                            URIRef linkTypeURI = new URIRef(typeNsURI, linkTypePName.getName());
                            linkTypeURIs.add(linkTypeURI.getUri());
                        });
            }

            try {
                // The configuration is read once per call, after all changesets are scanned; a
                // JSON parsing failure becomes IllegalStateException.
                final OslcLinkingConfigurationHelper helper = new OslcLinkingConfigurationHelper(
                        linkingConfigurationService.getActiveJsonConfiguration(modelUpdate.getProjectId()));
                for (URI linkTypeURI : linkTypeURIs) {
                    // E.g. two changes with the same unsupported link type yield a single message,
                    // since the set holds that URI once.
                    if (helper.findLinkType(linkTypeURI).isEmpty()) {
                        res.add(String.format(
                                "The project with id %s cannot handle links of type %s",
                                modelUpdate.getProjectId(), linkTypeURI.toString()));
                    }
                }
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }

        return res;
    }
}
