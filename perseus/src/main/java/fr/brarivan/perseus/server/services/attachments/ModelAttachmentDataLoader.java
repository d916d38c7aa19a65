package fr.brarivan.perseus.server.services.attachments;

import fr.brarivan.perseus.server.ImageID;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader;

import java.util.Objects;
import java.util.Optional;

/**
 * Attachment data loader attached to a specific model.
 * 
 *
 */
public class ModelAttachmentDataLoader implements IAttachmentDataLoader {
	
	private final IImageRepository imageRepository;
	
	/**
	 * Fixed at construction, so every lookup made by this loader is scoped to one model.
	 */
	private final long modelId;
	
	
	/**
	 * Instantiates a new model attachment data loader.
	 *
	 * @param imageRepository the image repository
	 * @param modelId the model id
	 */
	public ModelAttachmentDataLoader(IImageRepository imageRepository, long modelId) {
		this.imageRepository = Objects.requireNonNull(imageRepository);
		this.modelId = modelId;
	}

	@Override
	public Optional<IAttachmentData> findAttachmentData(String hash, String title) {
		// Images are looked up by the pair of this loader's model id and the hash, so the same
		// hash in another model is never found. The title is passed through to the adapted data,
		// and an unknown hash gives an empty result.
		return imageRepository.findById(new ImageID(modelId, hash)).map(image -> IAttachmentData.adapt(image, title));
	}
	

}
