/*
 * Turns a model delta into versioning states and resource states for a commit, then saves them
 * through the two repositories. Each piece of data is serialized to JSON bytes and becomes a
 * state. A resource state binds a URI such as "42/i" or "42/l/<uid>" to that state's hash in the
 * given commit, or to no hash to mark a deletion. populateInitialCommit must run first because it
 * creates hashesByStateUri, which populateCommit then reads and keeps updating, so one instance
 * carries the last hash per URI across successive commits.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.model.versioning.ModelDelta;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.IState;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;
import fr.brarivan.perseus.server.versioning.repositories.IStateRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelDeltaToCommitContents {

	private static final Logger LOG = LoggerFactory.getLogger(ModelDeltaToCommitContents.class);

	private final IVersioningFactory versioningFactory;

	private final ObjectMapper objectMapper;

	private final IResourceStateRepository resourceStateRepository;

	private final IStateRepository stateRepository;

	/**
	 * Rebuilt on every populate call; holds only the states of the commit being built.
	 */
	private List<IState> newStates;

	/**
	 * Rebuilt on every populate call; holds the URI-to-hash bindings of the commit being built.
	 */
	private List<IResourceState> newResourceStates;

	/**
	 * Last recorded hash per resource URI, kept across calls; a deletion stores a null value,
	 * which HashMap permits, and populateCommit never recreates this map.
	 */
	private Map<String, String> hashesByStateUri;

	public ModelDeltaToCommitContents(IVersioningFactory versioningFactory, ObjectMapper objectMapper,
			IResourceStateRepository resourceStateRepository, IStateRepository stateRepository) {
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.stateRepository = Objects.requireNonNull(stateRepository);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
		this.objectMapper = Objects.requireNonNull(objectMapper);
	}

	public void populateInitialCommit(ModelDelta currentModel, long modelId, ICommit initialCommit)
			throws JsonProcessingException {
		// The capacity is a size estimate: two model entries plus two per snapshot, so 3 snapshots
		// give 8. The lists grow past that when objects also carry links.
		newStates = new ArrayList<>(2 + currentModel.getModifiedObjectSnapshots().size() * 2);
		newResourceStates = new ArrayList<>(2 + currentModel.getModifiedObjectSnapshots().size() * 2);
		hashesByStateUri = new HashMap<>(2 + currentModel.getModifiedObjectSnapshots().size() * 2);

		// build & register initial state
		final String modelIntrinsicUri = String.format("%d/i", modelId);
		final String modelDerivedUri = String.format("%d/d", modelId);
		// Save model intrinsic data
		IState newModelIntrinsicState = versioningFactory.newState(
				this.objectMapper.writeValueAsBytes(currentModel.getIntrinsicModelData().get()), "intrinsic");
		// The get() calls require both intrinsic and derived model data in the initial delta; an
		// empty Optional makes get() throw NoSuchElementException.
		this.newStates.add(newModelIntrinsicState);

		// Save model derived data
		IState newModelDerivedState = versioningFactory.newState(
				this.objectMapper.writeValueAsBytes(currentModel.getDerivedModelData().get()), "derived");
		this.newStates.add(newModelDerivedState);

		// Model-level URIs carry no object uid, so modelId 42 gives "42/i" and "42/d".
		IResourceState modelIntrinsicRS = versioningFactory.newResourceState(initialCommit, modelIntrinsicUri,
				Optional.of(newModelIntrinsicState.getHash()));
		IResourceState modelDerivedRS = versioningFactory.newResourceState(initialCommit, modelDerivedUri,
				Optional.of(newModelDerivedState.getHash()));

		this.newResourceStates.add(modelIntrinsicRS);
		this.newResourceStates.add(modelDerivedRS);
		// Every snapshot gets an intrinsic state without any check, while derived data and links
		// are written only when the snapshot has them. Object URIs append the uid, for example
		// "42/d/<uid>".
		for (Map.Entry<ModelObjectID, ModelObjectSnapshot> e : currentModel.getModifiedObjectSnapshots().entrySet()) {
			final ModelObjectID objectID = e.getKey();
			final ModelObjectSnapshot mos = e.getValue();

			// Save intrinsic data
			final IState moIntrinsicState = versioningFactory
					.newState(this.objectMapper.writeValueAsBytes(mos.getIntrinsic()), "intrinsic");
			this.newStates.add(moIntrinsicState);

			final String moIntrinsicUri = String.format("%d/i/%s", modelId, objectID.getUid());
			final IResourceState moIntrinsicdRS = versioningFactory.newResourceState(initialCommit, moIntrinsicUri,
					Optional.of(moIntrinsicState.getHash()));
			this.newResourceStates.add(moIntrinsicdRS);

			// Save derived data
			if (mos.hasDerived()) {
				final IState moDerivedState = versioningFactory.newState(this.objectMapper.writeValueAsBytes(mos.getDerived()),
						"derived");
				this.newStates.add(moDerivedState);

				final String moDerivedUri = String.format("%d/d/%s", modelId, objectID.getUid());
				final IResourceState moDerivedRS = versioningFactory.newResourceState(initialCommit, moDerivedUri,
						Optional.of(moDerivedState.getHash()));
				this.newResourceStates.add(moDerivedRS);
			}

			// Save links
			if (mos.hasLinks()) {
				final IState moLinksState = versioningFactory.newState(this.objectMapper.writeValueAsBytes(mos.getLinks()),
						"links");
				this.newStates.add(moLinksState);

				final String moLinksUri = String.format("%d/l/%s", modelId, objectID.getUid());
				final IResourceState moLinksRS = versioningFactory.newResourceState(initialCommit, moLinksUri,
						Optional.of(moLinksState.getHash()));
				this.newResourceStates.add(moLinksRS);
			}
		}

		LOG.info(String.format("%d resource states", this.newResourceStates.size()));
		if (LOG.isDebugEnabled()) {
			this.newResourceStates.forEach(rs -> LOG.debug(rs.toString()));
		}

		// update hashes by uris
		this.newResourceStates.forEach(rs -> rs.getStateHash().ifPresent(hash -> this.hashesByStateUri.put(rs.getUri(), hash)));

		// persistence operations
		this.stateRepository.saveAll(this.newStates);
		// Saved after the states whose hashes these resource states point to.
		this.resourceStateRepository.saveAll(this.newResourceStates);
	}

	/**
	 * Builds a later commit from a delta. Model-level data is written only when its hash changed,
	 * while object parts are written whenever the snapshot carries them. Deletions are written as
	 * resource states without a hash. The recorded hashes are then updated for the next call.
	 */
	public void populateCommit(ModelDelta delta, long modelId, ICommit nextCommit) throws JsonProcessingException {
		this.newStates = new ArrayList<>(2 + delta.getModifiedObjectSnapshots().size() * 2);
		this.newResourceStates = new ArrayList<>(2 + delta.getModifiedObjectSnapshots().size() * 2);

		final String modelIntrinsicUri = String.format("%d/i", modelId);
		final String modelDerivedUri = String.format("%d/d", modelId);

		// Save model intrinsic data
		if (delta.getIntrinsicModelData().isPresent()) {
			IntrinsicModelData modelIntrinsicData = delta.getIntrinsicModelData().get();
			IState newState = versioningFactory.newState(this.objectMapper.writeValueAsBytes(modelIntrinsicData),
					"intrinsic");

			// The new state is kept only if this URI already has a recorded hash that differs.
			// With former "h1" and new "h1" the filter empties the Optional and nothing is
			// written; with new "h2" it is written. A URI with no recorded hash gives an empty
			// Optional, so nothing is written either.
			if (Optional.ofNullable(this.hashesByStateUri.get(modelIntrinsicUri))
					.filter(formerHash -> !formerHash.equals(newState.getHash())).isPresent()) {
				this.newStates.add(newState);
				final IResourceState modelIntrinsicRS = this.versioningFactory.newResourceState(nextCommit,
						modelIntrinsicUri, Optional.of(newState.getHash()));
				this.newResourceStates.add(modelIntrinsicRS);
			}
		}

		// Save model derived data
		if (delta.getDerivedModelData().isPresent()) {
			DerivedModelData modelDerivedData = delta.getDerivedModelData().get();
			IState newState = versioningFactory.newState(this.objectMapper.writeValueAsBytes(modelDerivedData), "derived");

			if (Optional.ofNullable(this.hashesByStateUri.get(modelDerivedUri))
					.filter(formerHash -> !formerHash.equals(newState.getHash())).isPresent()) {
				this.newStates.add(newState);
				final IResourceState modelDerivedRS = this.versioningFactory.newResourceState(nextCommit, modelDerivedUri,
						Optional.of(newState.getHash()));
				this.newResourceStates.add(modelDerivedRS);
			}
		}

		// Each modified object is handled by computeNewStatesForObject, which appends to the same
		// two lists.
		for (Map.Entry<ModelObjectID, ModelObjectSnapshot> e : delta.getModifiedObjectSnapshots().entrySet()) {
			this.computeNewStatesForObject(e.getKey(), e.getValue(), delta, modelId, nextCommit);
		}

		LOG.info(String.format("%d resource states", this.newResourceStates.size()));
		if (LOG.isDebugEnabled()) {
			this.newResourceStates.forEach(rs -> LOG.debug(rs.toString()));
		}

		// update hashes by uris
		this.newResourceStates.forEach(rs -> this.hashesByStateUri.put(rs.getUri(), rs.getStateHash().orElse(null)));

		// persistence operations
		this.stateRepository.saveAll(this.newStates);
		// Saved after the states whose hashes these resource states point to.
		this.resourceStateRepository.saveAll(this.newResourceStates);
	}

	/**
	 * Handles the intrinsic, derived and links parts of one object in the same way. If the
	 * snapshot carries the part, a new state and a resource state are added. Otherwise, if the
	 * delta marks that URI as deleted, a resource state without a hash is added. If neither holds,
	 * nothing is added. No comparison with recorded hashes is made here.
	 */
	private void computeNewStatesForObject(ModelObjectID objectID, ModelObjectSnapshot mos, ModelDelta delta, long modelId,
			ICommit nextCommit) throws JsonProcessingException {

		// Save intrinsic data
		final String moIntrinsicUri = String.format("%d/i/%s", modelId, objectID.getUid());
		// Unlike the initial commit, intrinsic data is optional here, so an object may change only
		// its links or derived data.
		if (mos.hasIntrinsic()) {
			final IState moIntrinsicState = versioningFactory
					.newState(this.objectMapper.writeValueAsBytes(mos.getIntrinsic()), "intrinsic");
			this.newStates.add(moIntrinsicState);

			final IResourceState moIntrinsicdRS = this.versioningFactory.newResourceState(nextCommit, moIntrinsicUri,
					Optional.of(moIntrinsicState.getHash()));
			this.newResourceStates.add(moIntrinsicdRS);
		} else if (delta.isDeletion(moIntrinsicUri)) {
			// The empty hash marks the URI as removed in this commit, and no state is created for
			// it.
			final IResourceState moIntrinsicRS = this.versioningFactory.newResourceState(nextCommit, moIntrinsicUri,
					Optional.empty());
			this.newResourceStates.add(moIntrinsicRS);
		}

		// Save derived data
		final String moDerivedUri = String.format("%d/d/%s", modelId, objectID.getUid());
		if (mos.hasDerived()) {
			final IState moDerivedState = versioningFactory.newState(this.objectMapper.writeValueAsBytes(mos.getDerived()),
					"derived");
			this.newStates.add(moDerivedState);

			final IResourceState moDerivedRS = this.versioningFactory.newResourceState(nextCommit, moDerivedUri,
					Optional.of(moDerivedState.getHash()));
			this.newResourceStates.add(moDerivedRS);
		} else if (delta.isDeletion(moDerivedUri)) {
			final IResourceState moDerivedRS = this.versioningFactory.newResourceState(nextCommit, moDerivedUri,
					Optional.empty());
			this.newResourceStates.add(moDerivedRS);
		}

		// Save links
		final String moLinksUri = String.format("%d/l/%s", modelId, objectID.getUid());
		if (mos.hasLinks()) {
			final IState moLinksState = versioningFactory.newState(this.objectMapper.writeValueAsBytes(mos.getLinks()),
					"links");
			this.newStates.add(moLinksState);

			final IResourceState moLinksRS = this.versioningFactory.newResourceState(nextCommit, moLinksUri,
					Optional.of(moLinksState.getHash()));
			this.newResourceStates.add(moLinksRS);
		} else if (delta.isDeletion(moLinksUri)) {
			final IResourceState moLinksRS = this.versioningFactory.newResourceState(nextCommit, moLinksUri, Optional.empty());
			this.newResourceStates.add(moLinksRS);
		}
	}
}
