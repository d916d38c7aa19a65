/*
 * Saves one image for a model and reports the outcome as a result value instead of throwing. The
 * DTO is copied into a factory-made entity with its hash lower-cased. Any exception during
 * conversion or saving becomes a Failure carrying the message service's unexpected-error message.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IImage;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.dto.model.ImageDTO;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.services.api.IImagePublisherService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.stereotype.Service;

@Service
public class ImagePublisherService implements IImagePublisherService {

    private final IImageRepository imageRepository;

    private final IPerseusFactory perseusFactory;

    private final IMessageService messageService;

    public ImagePublisherService(IImageRepository imageRepository, IPerseusFactory perseusFactory,
            IMessageService messageService) {
        this.imageRepository = Objects.requireNonNull(imageRepository);
        this.perseusFactory = Objects.requireNonNull(perseusFactory);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<ImageDTO> publishImage(long modelId, ImageDTO image) {
        try {
            IImage imageEntity = toImageEntity(modelId, image);
            this.imageRepository.save(imageEntity);
            return new Success<>(image);
        } catch (Exception e) {
            return new Failure<>(messageService.unexpectedError());
        }
    }

    private IImage toImageEntity(long modelId, ImageDTO image) {
        IImage imageEntity = this.perseusFactory.newImage();
        imageEntity.setModelId(modelId);
        // A null hash throws here, and the caller receives a Failure.
        imageEntity.setHash(image.getHash().toLowerCase());
        imageEntity.setData(image.getData());
        imageEntity.setMimeType(image.getMimeType());
        imageEntity.setWidth(image.getWidth());
        imageEntity.setHeight(image.getHeight());
        return imageEntity;
    }

}
