package fr.brarivan.perseus.server.services.attachments;

import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader;

import java.util.Optional;

/**
 * Attachment data loader attached to a {@link ModelUpdateDTO}.
 * 
 *
 */
public class ModelUpdateAttachmentDataLoader  implements IAttachmentDataLoader {
	
	private final ModelUpdateDTO modelUpdate;

	/**
	 * Instantiates a new model update attachment data loader.
	 *
	 * @param modelUpdate the model update
	 */
	public ModelUpdateAttachmentDataLoader(ModelUpdateDTO modelUpdate) {
		// Not null-checked, so a null update only fails at the first lookup.
		this.modelUpdate = modelUpdate;
	}

	@Override
	public Optional<IAttachmentData> findAttachmentData(String hash, String title) {
		// Searches only the images carried by the update itself, not stored ones. The first image
		// with an equal hash wins if several share it. A null hash in an image would throw here.
		return this.modelUpdate.getModelDTO().getImages().stream().filter(im -> im.getHash().equals(hash)).findFirst().map(image -> IAttachmentData.adapt(image, title));
	}
}
