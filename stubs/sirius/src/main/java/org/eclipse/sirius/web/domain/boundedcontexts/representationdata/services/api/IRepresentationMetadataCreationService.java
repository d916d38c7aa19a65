// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api;

import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Stores new representation metadata.
 */
public interface IRepresentationMetadataCreationService {

    IResult<RepresentationMetadata> create(RepresentationMetadata representationMetadata);
}
