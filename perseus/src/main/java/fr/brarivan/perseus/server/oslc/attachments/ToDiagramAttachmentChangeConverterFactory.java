/*
 * Spring component that holds the repositories and services the two attachment change converters
 * need. Each call builds a new converter bound to the given commit event. The triggers in this
 * package call it once per handled event, and its creator methods are package-private, so only
 * code in this package reaches them.
 */
package fr.brarivan.perseus.server.oslc.attachments;

import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.IDescriptorRepresentationMappingService;
import fr.brarivan.perseus.server.services.versioning.IModelObjectStateReader;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;
import fr.brarivan.perseus.server.versioning.repositories.IFullResourceStateRepository;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class ToDiagramAttachmentChangeConverterFactory {

	/**
	 * Shared by both converters; each of the other fields serves only one of them.
	 */
	private final IModelRepository modelRepository;
	private final IModelObjectRepository modelObjectRepository;
	private final IMetaclassRegistry metaclassRegistry;
	/**
	 * Used only by the force-delete converter, together with the link record repository below.
	 */
	private final IFullResourceStateRepository fullResourceStateRepository;
	private final IMOExtResourceRepository moExtResourceRepository;
	/**
	 * Passed only to the update converter, together with the model object repository and the
	 * metaclass registry.
	 */
	private final IDescriptorRepresentationMappingService descriptorRepresentationMappingService;

	public ToDiagramAttachmentChangeConverterFactory(IModelRepository modeRepository,
			IModelObjectRepository modelObjectRepository, IModelObjectStateReader modelObjectStateReader,
			IMetaclassRegistry metaclassRegistry, IFullResourceStateRepository fullResourceStateRepository,
			IMOExtResourceRepository moExtResourceRepository,
			IDescriptorRepresentationMappingService descriptorRepresentationMappingService) {
		this.modelRepository = Objects.requireNonNull(modeRepository);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
		this.fullResourceStateRepository = Objects.requireNonNull(fullResourceStateRepository);
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
		this.descriptorRepresentationMappingService = Objects.requireNonNull(descriptorRepresentationMappingService);
	}

	/**
	 * Create a converter to compute the {@link DiagramAttachmentChange} from updated model object links.
	 * 
	 * @param event the commit event being processed
	 * @return a new {@link UpdateModelObjectLinksToDiagramAttachmentChange}
	 */
	UpdateModelObjectLinksToDiagramAttachmentChange createUpdateModelLinksConverter(CommitCreated event) {
		// The update converter gets neither the state repository nor the link record repository.
		return new UpdateModelObjectLinksToDiagramAttachmentChange(modelRepository, modelObjectRepository, metaclassRegistry,
				this.descriptorRepresentationMappingService, event);
	}

	/**
	 * Create a converter to compute the {@link DiagramAttachmentChange} from the {@link fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput} data.
	 * 
	 * @param event the commit event being processed
	 * @return a new {@link ForceDeleteModelLinksToDiagramAttachmentChange}
	 */
	ForceDeleteModelLinksToDiagramAttachmentChange createForceDeleteConverter(CommitCreated event) {
		// The event is the only per-call input; every converter built receives the same repository
		// instances.
		return new ForceDeleteModelLinksToDiagramAttachmentChange(modelRepository, fullResourceStateRepository,
				moExtResourceRepository, event);
	}
}
