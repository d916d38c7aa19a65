/*
 * Contract for publishing an image for a model, returning a result wrapping an ImageDTO.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.dto.model.ImageDTO;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IImagePublisherService {

	IResult<ImageDTO> publishImage(long modelId, ImageDTO image);

}
