// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services;

import java.util.UUID;

/**
 * Gives the stored id of the data of a representation: representation ids are unique within their semantic data,
 * so the id joins both.
 */
public class RepresentationCompositeIdProvider {

    public String getId(UUID semanticDataId, UUID representationId) {
        return semanticDataId + "#" + representationId;
    }
}
