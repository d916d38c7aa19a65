/*
 * Builds the attachment state of a diagram as of a given commit. getState fetches three stored
 * resource states for the model: a links state and a derived state keyed by the representation
 * descriptor, and an intrinsic state keyed by the diagram. It picks each one out by URI prefix and
 * extracts the title, the image hash and the linked artifact URLs. Each URL is mapped to an
 * association URL through the friend attachment support service and fed into a
 * ModelObjectAttachmentState builder. Missing or unreadable data marks the state as deleted
 * instead of failing.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import fr.brarivan.perseus.server.dto.model.ImageDTO;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IDiagramAttachmentChangeService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.Link;
import fr.brarivan.perseus.server.services.api.dto.versioning.LinksByType;
import fr.brarivan.perseus.server.services.versioning.IModelObjectStateReader;
import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.repositories.IFullResourceStateRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DiagramAttachmentChangeService implements IDiagramAttachmentChangeService {

    private static final Logger LOG = LoggerFactory.getLogger(DiagramAttachmentChangeService.class);

    private final IFullResourceStateRepository fullResourceStateRepository;

    private final IModelObjectStateReader modelObjectStateReader;

    private final ObjectMapper objectMapper;

    private final IFriendAttachmentSupportService friendAttachmentSupportService;

    public DiagramAttachmentChangeService(IFullResourceStateRepository fullResourceStateRepository,
            IModelObjectStateReader modelObjectStateReader, IOAuthFriendService oauthFriendService,
            IFriendAttachmentSupportService friendAttachmentSupportService) {
        this.fullResourceStateRepository = Objects.requireNonNull(fullResourceStateRepository);
        this.modelObjectStateReader = Objects.requireNonNull(modelObjectStateReader);
        this.friendAttachmentSupportService = Objects.requireNonNull(friendAttachmentSupportService);

        // Jdk8Module lets Jackson handle Optional-typed properties while reading the stored JSON
        // states.
        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new Jdk8Module());
    }

    @Override
    public ModelObjectAttachmentState getState(DiagramAttachmentChange change) {
        long modelId = change.diagramId().getModelId();
        // Prefix for this model's resource URIs. For model 42 it is "42/", so "42/l", "42/d" and
        // "42/i" select the three kinds of state below.
        String urlPrefix = String.format("%d/", modelId);

        // Requests the three URIs in one query against the change's commit id, for example
        // 42/l/<descriptor object>, 42/d/<descriptor object> and 42/i/<diagram object>.
        List<? extends IFullResourceState> resourceStates = this.fullResourceStateRepository.findByMaxCommitIdAndUri(
                change.commitId(),
                List.of(String.format("%d/l/%s", modelId, change.representationDescriptorId().getObjectId()),
                        String.format("%d/d/%s", modelId, change.representationDescriptorId().getObjectId()),
                        String.format("%d/i/%s", modelId, change.diagramId().getObjectId())));

        // Takes the first links resource whose state is present. An absent state maps to null and
        // is filtered out, so the Optional is empty when no usable links state exists.
        Optional<List<LinksByType>> optLinksByType = resourceStates.stream()
                .filter(frs -> frs.getResourceState().getUri().startsWith(urlPrefix + "l")).map(frs -> frs.getState()
                        .map(modelObjectStateReader::readLinksState).orElse(null))
                .filter(Objects::nonNull).findFirst();

        Optional<String> optName = resourceStates.stream()
                .filter(frs -> frs.getResourceState().getUri().startsWith(urlPrefix + "d")).findFirst().flatMap(
                        frs -> frs.getState().map(state -> {
                            // A deserialization failure is logged and mapped to null, which
                            // Optional.map turns into empty. A corrupt derived state therefore
                            // leaves optName empty, and the diagram counts as deleted.
                            try {
                                return this.objectMapper.readValue(state.getDataAsStream(),
                                        DerivedModelObjectData.class);
                            } catch (Exception e) {
                                LOG.error("Exception while deserializing derived state.", e);
                                return null;
                            }
                        }).map(DerivedModelObjectData::getTitle));

        // The hash comes from the image extension of the intrinsic data; it is empty when the
        // state is absent, unreadable or has no image extension.
        Optional<String> optHash = resourceStates.stream()
                .filter(frs -> frs.getResourceState().getUri().startsWith(urlPrefix + "i")).findFirst()
                .flatMap(frs -> frs.getState()
                        .map(state -> {
                            try {
                                return this.objectMapper.readValue(state.getDataAsStream(),
                                        IntrinsicModelObjectData.class);
                            } catch (Exception e) {
                                LOG.error("Exception while deserializing intrinsic state.", e);
                                return null;
                            }
                        }).flatMap(IntrinsicModelObjectData::getPerseusImageExtension).map(ImageDTO::getHash));

        ModelObjectAttachmentState.Builder builder = ModelObjectAttachmentState.newAttachmentState();

        // All three values are required; in that case no name, hash or links are set.
        if (optLinksByType.isEmpty() || optHash.isEmpty() || optName.isEmpty()) {
            builder.isDeleted(true); // missing data: the diagram is treated as deleted
        } else {
            builder.imageHash(optHash.get());
            builder.name(optName.get());

            // Flattens the links of every type into artifact URLs and removes duplicates, so a URL
            // linked under two types is handled once. URLs with no matching attachment support in
            // the diagram's project are dropped; the rest are grouped under the association URL
            // that the support computes.
            optLinksByType.get().stream().flatMap(lbt -> lbt.getResources().stream().map(Link::getResource)).distinct()
                    .forEach(artifactUrl -> this.friendAttachmentSupportService.findAttachmentSupportFromArtifactUrl(change.diagramId().getProjectId(), artifactUrl)
                            .ifPresent(attSupport -> builder.linkToArtifact(attSupport.getAssociationURL(artifactUrl),
                                    artifactUrl)));

        }

        return builder.build();
    }
}
