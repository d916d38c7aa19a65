/*
 * Supplies metadata for explorer tree representations. getMetadata recognises a representation id
 * whose treeDescriptionId query parameter equals the explorer description id, and builds Tree-kind
 * metadata for it with the label "Explorer", the explorer's description id and its icon. Any other
 * id gives an empty Optional.
 */
package fr.brarivan.perseus.server.app.services;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.RepresentationMetadata;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IURLParser;
import org.springframework.stereotype.Service;

@Service
public class PerseusExplorerMetadataProvider implements IEditingContextAwareRepresentationMetadataProvider {

	private final IURLParser urlParser;

    public PerseusExplorerMetadataProvider(IURLParser urlParser) {
    	this.urlParser = Objects.requireNonNull(urlParser);
    }

    @Override
    public Optional<RepresentationMetadata> getMetadata(IEditingContext editingContext, String representationId) {
        if (PerseusExplorerDescriptionProvider.DESCRIPTION_ID.equals(getTreeDescriptionIdFromRepresentationId(representationId))) {
            RepresentationMetadata representationMetadata = RepresentationMetadata.newRepresentationMetadata(representationId)
                    .kind("siriusComponents://representation?type=Tree")
                    .label("Explorer")
                    .descriptionId(PerseusExplorerDescriptionProvider.DESCRIPTION_ID)
                    .iconURLs(List.of("/explorer/explorer.svg"))
                    .build();
            return Optional.of(representationMetadata);
        }
        return Optional.empty();
    }

    private String getTreeDescriptionIdFromRepresentationId(String representationId) {
		// The URL is parsed only when the id contains the parameter name past its first character.
		// Otherwise "" is returned, which never equals the explorer id.
		if (representationId.indexOf("treeDescriptionId") > 0) {
			Map<String, List<String>> parameters = urlParser.getParameterValues(representationId);
			// When the parameter is repeated, only its first value is used.
			return parameters.get("treeDescriptionId").get(0);
		}
		return "";
	}

}
