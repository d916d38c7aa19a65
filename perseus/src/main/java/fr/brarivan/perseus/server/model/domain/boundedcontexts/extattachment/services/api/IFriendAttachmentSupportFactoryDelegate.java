package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import java.util.Optional;

/**
 * Decides, within a project, whether an artifact URL or an association URI is handled by the friend kind this
 * delegate knows, and creates the attachment support for it.
 */
public interface IFriendAttachmentSupportFactoryDelegate {

	boolean testArtifact(String projectId, String artifactUrl);

	boolean testAssociation(String projectId, String associationUri);

	Optional<IFriendAttachmentSupport> createFromArtifact(String projectId, String artifactUrl);

	Optional<IFriendAttachmentSupport> createFromAssociation(String projectId, String associationUri);
}
