package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportFactoryDelegate;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Service implementation to find support for friend attachments.
 * It delegates the creation of attachment support to the first factory that accepts the URL in the project.
 *
 */
@Service
public class FriendAttachmentSupportService implements IFriendAttachmentSupportService {

	/** List of factories capable of creating attachment support for different friends. */
	private final List<IFriendAttachmentSupportFactoryDelegate> delegates;

	/**
	 * Constructs the service with dependencies.
	 *
	 * @param delegates           The list of factory delegates.
	 */
	public FriendAttachmentSupportService(List<IFriendAttachmentSupportFactoryDelegate> delegates) {
		this.delegates = Objects.requireNonNull(delegates);
	}

	/**
	 * @see fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService#findAttachmentSupportFromArtifactUrl(java.lang.String, java.lang.String)
	 */
	@Override
	public Optional<IFriendAttachmentSupport> findAttachmentSupportFromArtifactUrl(String projectId, String artifactUrl) {
		// Delegates are tried in list order and only the first one that accepts the URL is used;
		// when none accepts, the result is empty.
		return this.delegates.stream().filter(d -> d.testArtifact(projectId, artifactUrl)).findFirst()
				.flatMap(d -> d.createFromArtifact(projectId, artifactUrl));
	}

	/**
	 * @see fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService#findAttachmentSupportFromAssociationUri(java.lang.String, java.lang.String)
	 */
	@Override
	public Optional<IFriendAttachmentSupport> findAttachmentSupportFromAssociationUri(String projectId, String associationUri) {
		return this.delegates.stream().filter(d -> d.testAssociation(projectId, associationUri)).findFirst()
				.flatMap(d -> d.createFromAssociation(projectId, associationUri));
	}

}
