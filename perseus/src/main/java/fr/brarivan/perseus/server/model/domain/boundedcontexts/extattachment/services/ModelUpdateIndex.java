package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.model.ModelObjectDTO;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.services.MappingRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Utility class to index a {@link ModelUpdateDTO} and provide easy access to model objects and their metaclasses.
 * It indexes objects by their ID and resolves metaclass references.
 *
 */
public final class ModelUpdateIndex {

	/** The model update DTO being indexed. */
	private final ModelUpdateDTO modelUpdate;

	/** Cache mapping PName to MetaclassQName. */
	private final Map<PName, MetaclassQName> metaclassByPName;

	/** Index of model objects by their ID. */
	private final Map<ModelObjectID, ModelObjectDTO> moById;

	/** Registry for resolving metaclasses and mappings. */
	private final MappingRegistry mappingRegistry;

	/**
	 * Constructs the index.
	 *
	 * @param modelUpdate    The model update DTO to index.
	 * @param mappingRegistry The registry for resolving metaclasses.
	 */
	public ModelUpdateIndex(ModelUpdateDTO modelUpdate, MappingRegistry mappingRegistry) {
		this.modelUpdate = Objects.requireNonNull(modelUpdate);
		this.mappingRegistry = Objects.requireNonNull(mappingRegistry);
		this.metaclassByPName = new HashMap<>();
		this.moById = new HashMap<>();
		// The index is filled during construction, so every lookup afterwards sees the complete
		// containment tree.
		this.init();
	}

	/**
	 * Retrieves the metaclass for a given model object ID.
	 *
	 * @param moid The ID of the model object.
	 * @return An Optional containing the MetaclassQName if found.
	 */
	public Optional<MetaclassQName> getMetaclass(ModelObjectID moid) {
		return Optional.ofNullable(this.moById.get(moid)).map(mo -> this.qName(mo.getMetaclass()));
	}

	/**
	 * Retrieves the model object DTO for a given model object ID.
	 *
	 * @param moid The ID of the model object.
	 * @return An Optional containing the ModelObjectDTO if found.
	 */
	public Optional<ModelObjectDTO> getModelObject(ModelObjectID moid) {
		return Optional.ofNullable(this.moById.get(moid));
	}

	/**
	 * Initializes the index by iterating over the roots of the model.
	 */
	public void init() {
		// Calling init again re-indexes the same roots; entries are overwritten with the same
		// objects, so nothing is duplicated.
		this.modelUpdate.getModelDTO().getRoots().forEach(this::index);
	}

	/**
	 * Indexes a model object and its containments recursively.
	 *
	 * @param mo The model object to index.
	 */
	private void index(ModelObjectDTO mo) {
		this.moById.put(this.id(mo), mo);
		// Each metaclass is resolved eagerly during indexing, so a mapping that cannot be resolved
		// fails at construction rather than at lookup time.
		this.qName(mo.getMetaclass());
		// Contained objects are indexed depth-first through every containment feature, which
		// places nested objects in the same map.
		mo.getContains().values().stream().flatMap(Collection::stream).forEach(this::index);
	}

	/**
	 * Resolves the PName to a MetaclassQName.
	 *
	 * @param pName The PName of the metaclass.
	 * @return The resolved MetaclassQName.
	 */
	private MetaclassQName qName(PName pName) {
		// Results are cached per PName, so the registry is queried only once for each metaclass.
		return this.metaclassByPName.computeIfAbsent(pName, pn -> {
			MetaclassDTO mc = this.mappingRegistry.getMetaclass(pName);
			return new MetaclassQName(mc.getName(), mc.getMetamodelURI().toString());
		});
	}

	/**
	 * Creates a ModelObjectID for a given ModelObjectDTO.
	 *
	 * @param mo The model object DTO.
	 * @return The corresponding ModelObjectID.
	 */
	ModelObjectID id(ModelObjectDTO mo) {
		// Every object is keyed under the ID of the updated model, even when it is nested deep in
		// the tree.
		return new ModelObjectID(this.modelUpdate.getModelDTO().getId(), mo.getUid());
	}

}
