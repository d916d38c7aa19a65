/*
 * Gathers what changed in a model: intrinsic and derived model data, snapshots of modified objects
 * keyed by object id, and resource states keyed by URI. Either model data part may be absent and
 * can be replaced later through its setter. The two maps are stored as given at construction and
 * are never replaced.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.versioning.IResourceState;

import java.util.Map;
import java.util.Optional;

public class ModelDelta {

	/**
	 * May be null; getIntrinsicModelData reports that as an empty Optional.
	 */
	private IntrinsicModelData intrinsicModelData;

	/**
	 * May be null; getDerivedModelData reports that as an empty Optional.
	 */
	private DerivedModelData derivedModelData;

	private Map<ModelObjectID, ModelObjectSnapshot> modifiedObjectSnapshots;

	/**
	 * Read only by isDeletion, and no getter exposes it.
	 */
	private Map<String, IResourceState> modifiedStatesByUri;

	public ModelDelta(IntrinsicModelData intrinsicModel, DerivedModelData derivedModel,
			Map<ModelObjectID, ModelObjectSnapshot> modifiedObjectSnapshots,
			Map<String, IResourceState> modifiedStatesByUri) {
		this.intrinsicModelData = intrinsicModel;
		this.derivedModelData = derivedModel;
		this.modifiedObjectSnapshots = modifiedObjectSnapshots;
		this.modifiedStatesByUri = modifiedStatesByUri;
	}

	public Optional<IntrinsicModelData> getIntrinsicModelData() {
		return Optional.ofNullable(intrinsicModelData);
	}

	public Optional<DerivedModelData> getDerivedModelData() {
		return Optional.ofNullable(derivedModelData);
	}

	public void setIntrinsicModelData(IntrinsicModelData intrinsicModelData) {
		this.intrinsicModelData = intrinsicModelData;
	}

	public void setDerivedModelData(DerivedModelData derivedModelData) {
		this.derivedModelData = derivedModelData;
	}

	/**
	 * Returns the stored map itself, the same one passed to the constructor.
	 */
	public Map<ModelObjectID, ModelObjectSnapshot> getModifiedObjectSnapshots() {
		return modifiedObjectSnapshots;
	}

	/**
	 * True only when the URI has a recorded state that reports deletion; a URI with no entry, e.g.
	 * an untouched resource, gives false.
	 */
	public boolean isDeletion(String resourceUri) {
		return Optional.ofNullable(this.modifiedStatesByUri.get(resourceUri)).filter(IResourceState::isDeleted)
				.isPresent();
	}

}
