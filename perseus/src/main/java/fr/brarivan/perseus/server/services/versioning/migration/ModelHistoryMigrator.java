/*
 * Rebuilds a model's version history on a new branch, one commit at a time, rewriting each stored
 * snapshot into a new form: children become typed references, names and icon hashes move into
 * derived state, and parents, roots and owned representation descriptors are derived. run() copies
 * the branch, archives the old one, and fully reconstructs version 1 into currentModel. For each
 * later version, the nested CommitMigrator rewrites that commit's delta against currentModel, and
 * the result is written to a new commit and then folded back into currentModel. The fields
 * currentModel, modelRoots and applicableDelta carry state from one commit to the next, so
 * versions are handled strictly in ascending order, and the invariant issue count decides at the
 * end whether the history format is updated.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.services.api.dto.TypedModelObjectRef;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.model.versioning.ModelDelta;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.migration.IMigrationVersioningFactory;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;
import fr.brarivan.perseus.server.versioning.repositories.IStateRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance handles one branch: run() assigns newBranch, modelRoots and currentModel as it
 * goes, and calling it twice would prefix the archived branch's title with "Old " again and create
 * another root branch.
 */
public class ModelHistoryMigrator {
	private static final Logger LOG = LoggerFactory.getLogger(ModelHistoryMigrator.class);

	/**
	 * The three metaclass names below drive metaclassRank, which orders the model's root list:
	 * Project and Library first, Metadata last, everything else in between.
	 */
	private static final String METADATA_MC_NAME = "Metadata";
	private static final String LIBRARY_MC_NAME = "Library";
	private static final String PROJECT_MC_NAME = "Project";

	private final IHistoryRepository historyRepository;
	private final IBranchRepository branchRepository;
	private final ICommitRepository commitRepository;
	private final IResourceStateRepository resourceStateRepository;
	private final IStateRepository stateRepository;

	private final ArtifactIdentifierProviderFactory aipFactory;

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;
	private final IVersioningFactory versioningFactory;
	private final IMigrationVersioningFactory migrationVersioningFactory;
	private final ObjectMapper objectMapper;

	private final IHistory history;
	private final IBranch branch;
	private final IModel model;

	/**
	 * Passed to the artifact identifier provider for every link resource, so link titles can be
	 * computed relative to the model configuration when one is given.
	 */
	private final Optional<String> optModelConfigUri;

	/**
	 * Target branch of every migrated commit; assigned at the start of run() and read by
	 * nextCommit.
	 */
	private IBranch newBranch;
	/**
	 * Highest commit version on the old branch; every version from 1 up to and including this
	 * value is looked up by findById and replayed.
	 */
	private int maxCommitVersion;
	/** Keeps track of the IDs of the Model's root objects */
	private Set<String> modelRoots;
	/** Keeps track of reconstructed data which is used to compute the applicable delta */
	private ModelDelta currentModel;
	/**
	 * Migrated delta of the commit currently being processed; updateCurrentModelFromMOS reads its
	 * deletion markers, so it must be assigned before the snapshots are folded into currentModel.
	 */
	private ModelDelta applicableDelta;

	/**
	 * All collaborators are required non-null; the branch must belong to the given history, which
	 * is checked here so that a mismatch fails before anything is written.
	 */
	public ModelHistoryMigrator(IHistoryRepository historyRepository, IBranchRepository branchRepository,
			ICommitRepository commitRepository, IResourceStateRepository resourceStateRepository,
			IStateRepository stateRepository, IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			IVersioningFactory versioningFactory, IMigrationVersioningFactory migrationVersioningFactory,
			ObjectMapper objectMapper, ArtifactIdentifierProviderFactory aipFactory, IHistory history, IBranch branch,
			IModel model, Optional<String> optModelConfigUri) {
		this.historyRepository = Objects.requireNonNull(historyRepository);
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.commitRepository = Objects.requireNonNull(commitRepository);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
		this.stateRepository = Objects.requireNonNull(stateRepository);
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.migrationVersioningFactory = Objects.requireNonNull(migrationVersioningFactory);
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.aipFactory = Objects.requireNonNull(aipFactory);

		this.history = Objects.requireNonNull(history);
		this.branch = Objects.requireNonNull(branch);
		if (!branch.getHistoryId().equals(history.getId())) {
			throw new IllegalArgumentException("Branch history ID doesn't match given history.");
		}
		this.model = Objects.requireNonNull(model);

		this.optModelConfigUri = Objects.requireNonNull(optModelConfigUri);
	}

	/**
	 * Runs the migration on the provided branch and returns the newly created migrated Branch.
	 *
	 * <p>The initial commit is migrated first, then the following ones. The algorithm works as follows:
	 *
	 * <ul>
	 * <li>Archive the old branch and save a new one ;
	 * <li>Store initial Model data and roots ;
	 * <li>For each following commit:
	 * <ul>
	 * <li>Migrate the commit's delta to the new metamodel,
	 * <li>Store the migrated delta in the new commit,
	 * <li>Apply the migrated delta to the stored data,
	 * <li>Check the invariants of the stored data.
	 * </ul>
	 * <li>If any issue was found, an {@link IllegalStateException} is thrown ;
	 * <li>History&apos;s format is set to {@code "2025.8.0"} ;
	 * <li>History entity is saved ;
	 * <li>The new Branch is returned.
	 * </ul>
	 */
	public IBranch run() throws IOException {
		UUID branchId = branch.getId();
		long modelId = model.getUid();

		// Read from the old branch id before the new branch exists, so the loop bound reflects
		// only the commits being migrated.
		maxCommitVersion = commitRepository.getMaxCommitVersion(branchId);

		// Duplicate old branch
		newBranch = migrationVersioningFactory.newRootBranch(history, "Master", branch);

		// Mark previous Branch as Archived (soft delete)
		branch.setTitle("Old " + branch.getTitle());
		branch.setArchived(true);
		// The old branch is archived and saved before the new branch is saved; both are persisted
		// before any migrated commit is saved.
		branchRepository.save(branch);
		// Save new branch
		branchRepository.save(newBranch);

		// Version 1 is the initial commit and is reconstructed differently from the others; the
		// loop further down starts at 2.
		int v = 1;
		var commitId = new CommitID(branchId, v);
		// Optional.get() throws NoSuchElementException if version 1 is absent, so the branch must
		// start at version 1.
		ICommit commit = commitRepository.findById(commitId).get();
		ICommit newCommit = migrationVersioningFactory.newCommit(newBranch, commit);
		commitRepository.save(newCommit);

		// Process initial commit
		// We need to get all modified MOS in current commit.
		currentModel = modelObjectSnapshotSearchService.findModifiedModelObjectsInCommit(commitId);
		LOG.info(String.format("Initial commit of Model %d has %d modified objects.", modelId,
				currentModel.getModifiedObjectSnapshots().size()));

		// Every object id starts as a root candidate and any id listed as a child of another
		// object is removed; for example, with A holding [B] and B holding [C], only A remains.
		modelRoots = computeInitialRootCandidates(modelId);

		// We then need to recreate states for each MOS.
		for (var e : currentModel.getModifiedObjectSnapshots().entrySet()) {
			// Each snapshot is rewritten in place; because children are looked up in the full
			// currentModel map, the order in which objects are visited does not matter for parent
			// assignment.
			updateInitialModelObjectStates(e, modelId);
		}

		// Set up ownedDescriptors
		computeInitialOwnedDescriptors(modelId);

		// currentModel is passed as both the primary map and the fallback map, so each root must
		// exist in the initial commit.
		List<TypedModelObjectRef> roots = computeRootsAsTypedRefs(modelId, modelRoots, currentModel);

		// Add derived model data to currentModel
		LOG.info(String.format("Model icon hash: %s.", model.getIconHash()));
		// The model icon hash may be null, in which case the derived model data carries an empty
		// Optional.
		Optional<String> optIconHash = Optional.ofNullable(model.getIconHash());
		DerivedModelData newDerivedModelData = new DerivedModelData(optIconHash, roots);
		currentModel.setDerivedModelData(newDerivedModelData);

		// Create initial invariant value
		ModelSnapshotInvariants invariants = new ModelSnapshotInvariants(modelId, currentModel);
		// Issues on the initial commit are only logged here; they are added to the running count,
		// and the exception is raised only after every commit has been processed.
		int nbIssues = invariants.checkInvariants();
		if (nbIssues > 0) {
			LOG.error("Issues found on initial commit: " + nbIssues);
		}

		// One producer is shared by all commits: the initial commit is populated from the full
		// model, and later commits from their migrated deltas.
		ModelDeltaToCommitContents statesProducer = new ModelDeltaToCommitContents(versioningFactory, objectMapper,
				resourceStateRepository, stateRepository);
		statesProducer.populateInitialCommit(currentModel, modelId, newCommit);

		// next commits
		for (++v; v <= maxCommitVersion; ++v) {
			// nbIssues is a running total, so the log line reports the cumulative count; if commit
			// 3 yields 2 issues and commit 4 none, commit 4 still logs 2.
			nbIssues += nextCommit(branchId, modelId, v, invariants, statesProducer);
			if (nbIssues > 0) {
				LOG.error(String.format("Issues found on commit %d: %d", v, nbIssues));
			}
		}

		// By this point every migrated commit has already been saved; throwing only prevents the
		// history format update and the history save.
		if (nbIssues > 0) {
			throw new IllegalStateException(String.format(
					"Consistency Issues have been found, branch %s (%s) cannot be migrated.", branch.getTitle(),
					branchId));
		}

		// Branch migrated, update History format
		history.setFormat("2025.8.0");
		historyRepository.save(history);

		LOG.info(String.format("Finish migration of branch %s (%s).", branch.getTitle(), branchId));
		return newBranch;
	}

	/**
	 * Migrates one later commit and returns the invariant issue count for the model as it stands
	 * after that commit. The migrated delta is computed and written while currentModel still holds
	 * the previous version, because the migrator detects created objects and former parents or
	 * targets by comparing against that previous state.
	 */
	private int nextCommit(UUID branchId, long modelId, int v, ModelSnapshotInvariants invariants,
			ModelDeltaToCommitContents statesProducer) throws JsonProcessingException {
		var commitId = new CommitID(branchId, v);
		ICommit commit = commitRepository.findById(commitId).get();

		ICommit newCommit = migrationVersioningFactory.newCommit(newBranch, commit);
		commitRepository.save(newCommit);

		// New commit created, let's compute the applicable delta

		// All modified MOS in current commit + applicable/migrated delta based on currentModel
		applicableDelta = computeApplicableDelta(modelId, commit);
		statesProducer.populateCommit(applicableDelta, modelId, newCommit);

		// --- We must update "currentModel" with updates in current Commit ---
		applicableDelta.getDerivedModelData().ifPresent(dmd -> {
			currentModel.setDerivedModelData(dmd);
		});
		applicableDelta.getIntrinsicModelData().ifPresent(imd -> {
			currentModel.setIntrinsicModelData(imd);
		});
		// Applied after populateCommit so the new commit receives the migrated delta before
		// currentModel moves on to this version.
		applicableDelta.getModifiedObjectSnapshots().forEach(this::updateCurrentModelFromMOS);

		return invariants.checkInvariants();
	}

	/**
	 * Merges one migrated snapshot into currentModel. A known object is either removed, if the
	 * delta marks it deleted, or patched part by part. An unknown object is inserted as the very
	 * snapshot instance from the delta.
	 */
	private void updateCurrentModelFromMOS(ModelObjectID moID, ModelObjectSnapshot mos) {
		// Warning: deep copy may be needed when building ModelDelta currentModel!
		if (currentModel.getModifiedObjectSnapshots().containsKey(moID)) {
			// Deletions are keyed by the intrinsic URI "modelUid/i/uid", the same key
			// CommitMigrator checks.
			if (applicableDelta.isDeletion(intrinsicUri(moID))) {
				ModelObjectSnapshot oldMOS = currentModel.getModifiedObjectSnapshots().get(moID);
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Deleting %s %s from %s.", oldMOS.getIntrinsic().getMetaclass().name(),
							moID,
							Optional.ofNullable(oldMOS.getDerived()).flatMap(DerivedModelObjectData::getParentId)
									.orElse("root elements")));
				}
				currentModel.getModifiedObjectSnapshots().remove(moID);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Updating %s.", moID));
				}
				ModelObjectSnapshot refMOS = currentModel.getModifiedObjectSnapshots().get(moID);
				// A delta snapshot may carry only some parts, for example only a derived part
				// added by the migrator, so each part is replaced only when present and the others
				// keep their previous values.
				if (mos.hasIntrinsic()) {
					refMOS.setIntrinsic(mos.getIntrinsic());
				}
				if (mos.hasDerived()) {
					refMOS.setDerived(mos.getDerived());
				}
				if (mos.hasLinks()) {
					refMOS.setLinks(mos.getLinks());
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Adding %s %s in %s.", mos.getIntrinsic().getMetaclass().name(),
						moID,
						Optional.ofNullable(mos.getDerived()).flatMap(DerivedModelObjectData::getParentId)
								.orElse("root elements")));
			}
			currentModel.getModifiedObjectSnapshots().put(moID, mos);
		}
	}

	/**
	 * The modelId parameter is not read; candidates come only from the ids and children lists of
	 * currentModel's snapshots.
	 */
	private Set<String> computeInitialRootCandidates(long modelId) throws JsonProcessingException {
		// At the first commit, we need to reconstitute the Model's roots.
		// modelRoots must contain initially all objects then remove children from the list,
		// following each delta up to the current commit.
		Set<String> rootCandidates = currentModel.getModifiedObjectSnapshots().keySet().stream()
				.map(ModelObjectID::getUid)
				.collect(Collectors.toSet());
		for (var mos : currentModel.getModifiedObjectSnapshots().values()) {
			IntrinsicModelObjectData intrinsic = mos.getIntrinsic();
			List<String> childrenIDs = getChildren(intrinsic);
			rootCandidates.removeAll(childrenIDs);
		}
		return rootCandidates;
	}

	/**
	 * Groups descriptor uids by the uid found in their "target" setting, then stores each group as
	 * a sorted set under "perseus:ownedDescriptors" in that object's derived data. For example,
	 * descriptors D2 and D1 both targeting T give T the set {D1, D2}.
	 */
	private void computeInitialOwnedDescriptors(long modelId) {
		// At the first commit, we need to reconstitute ownedDescriptors:
		// for each modified MOS, if intrinsic is a Representation_Descriptor,
		// then we add it to the ownedDescriptors of its target's DerivedModelObjectData.
		Map<String, List<String>> descriptorsByTarget = new HashMap<>();
		for (var e : currentModel.getModifiedObjectSnapshots().entrySet()) {
			IntrinsicModelObjectData intrinsic = e.getValue().getIntrinsic();
			MetaclassQName mcQName = intrinsic.getMetaclass();
			if (mcQName.isRepresentationDescriptor()) {
				// Only a String target is used; a missing or non-String target leaves the
				// descriptor out of every group.
				String target = Optional.ofNullable(intrinsic.getStructuralFeatureSettings().get("target"))
						.filter(String.class::isInstance)
						.map(String.class::cast)
						.orElse(null);
				if (target != null) {
					descriptorsByTarget.computeIfAbsent(target, s -> new ArrayList<>())
							.add(e.getKey().getUid());
				}
			}
		}
		// The key is the target uid, and the object looked up is the target; a target absent from
		// the model is logged and its descriptors are dropped.
		descriptorsByTarget.forEach((uid, uidList) -> {
			ModelObjectSnapshot descSnapshot = currentModel.getModifiedObjectSnapshots()
					.get(new ModelObjectID(modelId, uid));
			if (descSnapshot == null) {
				LOG.warn(String.format("Ignoring descriptors of %s because this object doesn't exist in the model.", uid));
				return;
			}
			DerivedModelObjectData dmod = Optional.ofNullable(descSnapshot.getDerived())
					.orElseGet(() -> {
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Creating initial derived state for descriptor %s", uid));
						}
						DerivedModelObjectData newDmod = new DerivedModelObjectData();
						descSnapshot.setDerived(newDmod);
						return newDmod;
					});
			dmod.getExtensionSettings().put("perseus:ownedDescriptors",
					new TreeSet<>(uidList));
		});
	}

	/**
	 * Converts one object of the initial commit to the new form: children become typed references,
	 * each child found in the model gets this object as parentId, and the deprecated name and icon
	 * hash move from intrinsic to derived data.
	 */
	private void updateInitialModelObjectStates(Map.Entry<ModelObjectID, ModelObjectSnapshot> e, long modelId) {
		ModelObjectID objectID = e.getKey();
		ModelObjectSnapshot mos = e.getValue();
		IntrinsicModelObjectData intrinsic = ensureIntrinsic(mos);
		DerivedModelObjectData derived = ensureDerived(mos);

		// Children ids absent from currentModel produce null and are filtered out, so typed
		// children contain only objects that exist in the initial model.
		List<TypedModelObjectRef> typedChildren = getChildren(intrinsic).stream()
				.map(uid -> Optional.ofNullable(currentModel.getModifiedObjectSnapshots()
						.get(new ModelObjectID(modelId, uid)))
						.map(childMOS -> {
							IntrinsicModelObjectData imod = childMOS.getIntrinsic();
							DerivedModelObjectData dmod = ensureDerived(childMOS);
							dmod.setParentId(objectID.getUid());
							return new TypedModelObjectRef(uid, imod.getMetaclass());
						})
						.orElse(null))
				.filter(Objects::nonNull)
				.toList();
		intrinsic.setTypedChildrenRefs(typedChildren);
		// Removed only after the typed children are set, because getChildren falls back to this
		// extension when typed children are absent.
		intrinsic.getExtensionSettings().remove("perseusContent");

		// Name becomes the derived title and icon hash the derived icon hash; each intrinsic value
		// is cleared only when it was non-null, so an existing derived value is never overwritten
		// with null here.
		if (intrinsic.getName() != null) {
			derived.setTitle(intrinsic.getName());
			intrinsic.setName(null);
		}
		if (intrinsic.getIconHash() != null) {
			derived.setIconHash(intrinsic.getIconHash());
			intrinsic.setIconHash(null);
		}
	}

	/**
	 * Every id must resolve in currentModel or currDelta. Sorting is by rank, then by object id;
	 * for example Metadata m1, Package p2, Project x9, Package p1 sort as x9, p1, p2, m1.
	 */
	private List<TypedModelObjectRef> computeRootsAsTypedRefs(long modelId, Set<String> rootIdList,
			ModelDelta currDelta) {
		List<TypedModelObjectRef> roots = rootIdList.stream()
				.map(rootId -> {
					ModelObjectID rootMoID = new ModelObjectID(modelId, rootId);
					var mcQName = Optional.ofNullable(currentModel.getModifiedObjectSnapshots().get(rootMoID))
							.orElseGet(() -> currDelta.getModifiedObjectSnapshots().get(rootMoID))
							.getIntrinsic().getMetaclass();
					return new TypedModelObjectRef(rootId, mcQName);
				})
				.collect(Collectors.toCollection(ArrayList::new));
		roots.sort((ref1, ref2) -> {
			String l1 = ref1.metaclassQName().name();
			String l2 = ref2.metaclassQName().name();
			int compRes = 0;
			if (metaclassBefore(l1, l2)) {
				compRes = -1;
			} else if (metaclassBefore(l2, l1)) {
				compRes = 1;
			} else {
				compRes = ref1.objectId().compareTo(ref2.objectId());
			}
			return compRes;
		});
		LOG.info(String.format("Model has %d roots: %s.", roots.size(),
				roots.stream().map(r -> r.metaclassQName().name() + " " + r.objectId())
						.collect(Collectors.joining(", "))));
		return roots;
	}

	/**
	 * Returns the existing derived part or attaches a new empty one to the snapshot, so writes
	 * through the result always land on that snapshot.
	 */
	private DerivedModelObjectData ensureDerived(ModelObjectSnapshot mos) {
		return Optional.ofNullable(mos.getDerived()).orElseGet(() -> {
			DerivedModelObjectData result = new DerivedModelObjectData();
			mos.setDerived(result);
			return result;
		});
	}

	/**
	 * Same lazy attachment as ensureDerived, for the intrinsic part.
	 */
	private IntrinsicModelObjectData ensureIntrinsic(ModelObjectSnapshot mos) {
		return Optional.ofNullable(mos.getIntrinsic()).orElseGet(() -> {
			IntrinsicModelObjectData result = new IntrinsicModelObjectData();
			mos.setIntrinsic(result);
			return result;
		});
	}

	/**
	 * The snapshots loaded for this commit are migrated in place by CommitMigrator, and that same
	 * object is returned. modelRoots is passed by reference, so the migrator can replace the root
	 * set for the next commit.
	 */
	private ModelDelta computeApplicableDelta(long modelId, ICommit commit) {
		// All modified MOS in current commit.
		ModelDelta result = modelObjectSnapshotSearchService.findModifiedModelObjectsInCommit(commit.getId());
		LOG.info(String.format("Model delta in commit %d has %d modified objects.", commit.getId().getVersion(),
				result.getModifiedObjectSnapshots().size()));
		// A new artifact identifier provider is created for each commit, keyed by the history's
		// project id.
		CommitMigrator commitMigrator = new CommitMigrator(modelId, objectMapper, currentModel, result, modelRoots,
				optModelConfigUri, aipFactory.newArtifactIdentifierProvider(history.getProjectId()));
		commitMigrator.run();
		return result;
	}

	/**
	 * For model 42 and object uid "abc" this yields "42/i/abc", the key used by
	 * ModelDelta.isDeletion.
	 */
	private static String intrinsicUri(ModelObjectID moID) {
		return String.format("%d/i/%s", moID.getModelUid(), moID.getUid());
	}

	/**
	 * Returns the ids that count as contained objects for root and parent computation. Ordinary
	 * objects use typed children, falling back to the deprecated content extension; a view uses
	 * its owned representation descriptors; a representation descriptor uses its single
	 * representation. This forms a chain view, descriptor, representation.
	 */
	private static List<String> getChildren(IntrinsicModelObjectData intrinsic) {
		if (intrinsic == null) {
			return List.of();
		}
		List<String> children = Optional.ofNullable(intrinsic)
				.map(IntrinsicModelObjectData::getTypedChildrenRefs)
				.map(list -> list.stream().map(TypedModelObjectRef::objectId).toList())
				.orElseGet(() -> intrinsic.getPerseusContentExtension());
		MetaclassQName mcQName = intrinsic.getMetaclass();
		// The metaclass override replaces whatever was computed above, so typed children or
		// content extension values are ignored for views and descriptors.
		if (mcQName.isView()) {
			// Use the view's representation descriptors as children.
			children = Optional.ofNullable(intrinsic.getStructuralFeatureSettings().get("ownedRepresentationDescriptors"))
					.filter(List.class::isInstance)
					.map(List.class::cast)
					.map(l -> l.stream().filter(String.class::isInstance).map(String.class::cast).toList())
					.orElseGet(List::of);
		} else if (mcQName.isRepresentationDescriptor()) {
			// A descriptor whose "representation" is "r1" yields ["r1"]; a missing or non-String
			// value yields an empty list.
			children = Optional.ofNullable(intrinsic.getStructuralFeatureSettings().get("representation"))
					.filter(String.class::isInstance)
					.map(String.class::cast)
					.map(List::of)
					.orElseGet(List::of);
		}
		return children;
	}

	/**
	 * Project and Library sort first and Metadata sorts last; all other metaclasses are ordered by
	 * object ID. When both sides have the same rank, the method returns false both ways, so they
	 * are ordered by object ID.
	 */
	private static boolean metaclassBefore(String l1, String l2) {
		return metaclassRank(l1) < metaclassRank(l2);
	}

	/**
	 * Ranks 0 for Project or Library, 2 for Metadata and 1 for any other name, including null.
	 */
	private static int metaclassRank(String l) {
		if (PROJECT_MC_NAME.equals(l) || LIBRARY_MC_NAME.equals(l)) {
			return 0;
		}
		return METADATA_MC_NAME.equals(l) ? 2 : 1;
	}

	/**
	 * Rewrites one commit's delta in place against currentModel, the model as of the previous
	 * commit. Derived data taken from currentModel is deep-copied before it is changed, and the
	 * outer modelRoots set is replaced in place when the roots change.
	 */
	private static final class CommitMigrator {
		private final long modelId;
		private final Optional<String> optModelConfigUri;
		private final ObjectMapper objectMapper;
		private final ModelDelta currentModel;
		private final ModelDelta delta;
		/**
		 * Derived parts for objects whose snapshot in the delta has none; insertion order is kept,
		 * and they are written into the delta at the end of run().
		 */
		private final Map<ModelObjectID, DerivedModelObjectData> additionalDerivedStates;
		private final ArtifactIdentifierProvider artifactIdentifierProvider;
		private final Set<String> modelRoots;

		private CommitMigrator(long modelId, ObjectMapper objectMapper, ModelDelta currentModel, ModelDelta delta,
				Set<String> modelRoots, Optional<String> optModelConfigUri,
				ArtifactIdentifierProvider artifactIdentifierProvider) {
			this.modelId = modelId;
			this.objectMapper = Objects.requireNonNull(objectMapper);
			this.currentModel = Objects.requireNonNull(currentModel);
			this.delta = Objects.requireNonNull(delta);
			this.modelRoots = Objects.requireNonNull(modelRoots);
			this.optModelConfigUri = Objects.requireNonNull(optModelConfigUri);
			this.artifactIdentifierProvider = Objects.requireNonNull(artifactIdentifierProvider);
			this.additionalDerivedStates = new LinkedHashMap<ModelObjectID, DerivedModelObjectData>();
		}

		/**
		 * The derived phase must finish before the intrinsic phase: convertDerivedDelta overwrites
		 * "perseus:ownedDescriptors" with a copy of the previous set, so descriptor additions and
		 * removals made in the second phase would be lost if they came first.
		 */
		public void run() {
			Set<String> applicableModelRootCandidates = computeApplicableModelRootCandidates();
			// Two-phased algorithm to handle derived states before intrinsic states.
			// First phase: migrate derived states (title and parentId are easy to migrate,
			// ownedDescriptors require additional information).
			// delta MOS should be updated with mandatory derived default values if missing (title...)
			for (var e : delta.getModifiedObjectSnapshots().entrySet()) {
				ModelObjectID moID = e.getKey();
				ModelObjectSnapshot applicableMOS = e.getValue();
				// Deleted objects get no derived migration; their snapshots are removed from
				// currentModel when the delta is merged.
				if (!delta.isDeletion(intrinsicUri(moID))) {
					if (applicableMOS.getDerived() != null) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Object %s has a derived state to migrate.", moID));
						}
						convertDerivedDelta(moID, applicableMOS.getDerived());
					}
				}
			}
			// Second phase: Now we may migrate intrinsic states.
			for (var e : delta.getModifiedObjectSnapshots().entrySet()) {
				ModelObjectID moID = e.getKey();
				ModelObjectSnapshot applicableMOS = e.getValue();
				if (delta.isDeletion(intrinsicUri(moID))) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Object %s is being deleted.", moID));
					}
					applicableModelRootCandidates.remove(moID.getUid());
					// Check the former parent and drop the object from its target's owned descriptors
					manageMOSDeletion(moID);
					// Deleted objects skip link processing as well.
					continue;
				} else {
					if (applicableMOS.getIntrinsic() != null) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Object %s has an intrinsic state to migrate.", moID));
						}
						// Children listed here are removed from the root candidates, so an object
						// created in this commit, which was added as a candidate, stops being a
						// root as soon as a parent in the delta lists it.
						convertIntrinsicDelta(moID, applicableModelRootCandidates, applicableMOS);
					}
				}
				// Each linked resource's title is set only when the provider returns an
				// identifier; otherwise the link keeps its current title.
				if (applicableMOS.getLinks() != null) { // extract artifactIDs
					applicableMOS.getLinks().stream()
							.flatMap(linksByType -> linksByType.getResources().stream())
							.forEach(link -> {
								var title = artifactIdentifierProvider.getArtifactIdentifier(link.getResource(),
										optModelConfigUri);
								title.ifPresent(link::setTitle);
							});
				}
			}
			// Add additional Derived MOS
			additionalDerivedStates.forEach((moID, additionalDerived) -> {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Migration adds a derived state for %s.", moID));
				}
				delta.getModifiedObjectSnapshots()
						.computeIfAbsent(moID, k -> new ModelObjectSnapshot())
						.setDerived(additionalDerived);
			});
			// Set equality ignores order, so a reordering alone does not count as a change and
			// leaves derived model data null.
			if (!applicableModelRootCandidates.equals(this.modelRoots)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Roots have changed from %s\nto %s", modelRoots, applicableModelRootCandidates));
				}
				List<TypedModelObjectRef> roots = computeRootsAsTypedRefs(applicableModelRootCandidates);
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Model now has %d roots: %s.", roots.size(),
							roots.stream().map(r -> r.metaclassQName().name() + " " + r.objectId())
									.collect(Collectors.joining(", "))));
				}
				// The icon hash is carried over from currentModel, whose derived model data was
				// set on the initial commit; only the root list changes.
				DerivedModelData applicableDerivedModelData = new DerivedModelData(
						currentModel.getDerivedModelData().get().iconHash().orElse(null), roots);
				delta.setDerivedModelData(applicableDerivedModelData);
				// Update final modelRoots list
				modelRoots.clear();
				modelRoots.addAll(applicableModelRootCandidates);
			} else {
				delta.setDerivedModelData(null);
			}
		}

		/**
		 * Membership changes only for deleted objects and for objects absent from currentModel;
		 * modified existing objects keep their status. For example, with roots {A}, a delta
		 * deleting A and creating N gives {N}, before convertIntrinsicDelta removes any listed
		 * children.
		 */
		private Set<String> computeApplicableModelRootCandidates() {
			// Use previous commit and current delta to compute modelRootsCandidates
			// - start from the commit's currentModel data
			// - remove deleted
			// - add created if required
			Set<String> applicableModelRoots = new HashSet<>(modelRoots);
			for (var e : delta.getModifiedObjectSnapshots().entrySet()) {
				ModelObjectID moID = e.getKey();
				ModelObjectSnapshot previousMOS = currentModel.getModifiedObjectSnapshots().get(moID);
				if (delta.isDeletion(intrinsicUri(moID))) {
					applicableModelRoots.remove(moID.getUid());
				} else {
					if (previousMOS == null) { // MOS was created
						applicableModelRoots.add(moID.getUid());
					}
				}
			}
			return applicableModelRoots;
		}

		/**
		 * Resolution order: the delta snapshot's own derived part, then a memoized entry in
		 * additionalDerivedStates, built from a deep copy of the previous derived data or, for an
		 * object with an intrinsic part in the delta, a new empty one. Because Map.computeIfAbsent
		 * records nothing when the function returns null, an unknown object yields an empty
		 * Optional and logs the warning again on every call.
		 */
		private Optional<DerivedModelObjectData> getOrCreateDerived(ModelObjectID moID) {
			return Optional.ofNullable(delta.getModifiedObjectSnapshots().get(moID))
					.map(ModelObjectSnapshot::getDerived)
					.or(() -> Optional.ofNullable(additionalDerivedStates.computeIfAbsent(
							moID,
							moid -> Optional
									.ofNullable(currentModel.getModifiedObjectSnapshots().get(moid))
									.map(ModelObjectSnapshot::getDerived)
									.map(d -> deepCopy(d, DerivedModelObjectData.class))
									.orElseGet(() -> {
										// Reached only when the object has no derived part in
										// currentModel; an empty result means the delta gives it
										// no intrinsic part either.
										if (Optional
												.ofNullable(delta.getModifiedObjectSnapshots().get(moID))
												.map(ModelObjectSnapshot::getIntrinsic)
												.isEmpty()) {
											LOG.warn(String.format("Ignoring derived state for %s because this object doesn't exist in the model.", moID));
											return null;
										}
										return new DerivedModelObjectData();
									}))));
		}

		/**
		 * Same ordering as the outer method, but ids missing from currentModel resolve in the
		 * delta, which is where roots created in this commit are found; for objects already known,
		 * the previous metaclass is used.
		 */
		private List<TypedModelObjectRef> computeRootsAsTypedRefs(Set<String> rootIdList) {
			List<TypedModelObjectRef> roots = rootIdList.stream()
					.map(rootId -> {
						ModelObjectID rootMoID = new ModelObjectID(modelId, rootId);
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Root ID: %s", rootId));
						}
						var mcQName = Optional.ofNullable(currentModel.getModifiedObjectSnapshots().get(rootMoID))
								.orElseGet(() -> delta.getModifiedObjectSnapshots().get(rootMoID))
								.getIntrinsic().getMetaclass();
						return new TypedModelObjectRef(rootId, mcQName);
					}).collect(Collectors.toCollection(ArrayList::new));
			roots.sort((ref1, ref2) -> {
				String l1 = ref1.metaclassQName().name();
				String l2 = ref2.metaclassQName().name();
				int compRes = 0;
				if (metaclassBefore(l1, l2)) {
					compRes = -1;
				} else if (metaclassBefore(l2, l1)) {
					compRes = 1;
				} else {
					compRes = ref1.objectId().compareTo(ref2.objectId());
				}
				return compRes;
			});
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Model has %d roots: %s.", roots.size(),
						roots.stream().map(r -> r.metaclassQName().name() + " " + r.objectId())
								.collect(Collectors.joining(", "))));
			}
			return roots;
		}

		/**
		 * Round trip through JSON bytes, so the copy shares no mutable state with the original; an
		 * IOException is rethrown unchecked.
		 */
		private <T> T deepCopy(T toClone, Class<T> clazz) {
			try {
				return objectMapper.readValue(
						objectMapper.writeValueAsBytes(toClone),
						clazz);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Checks only and logs: it reports a former parent that is unchanged or still lists the
		 * deleted object, and these are logged, not counted as invariant issues. The object must
		 * exist in currentModel. A deleted representation descriptor is then removed from its
		 * target's owned descriptors.
		 */
		private void manageMOSDeletion(ModelObjectID objId) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Deleting object " + objId);
			}
			// check delta consistency
			ModelObjectSnapshot formerMOS = currentModel.getModifiedObjectSnapshots().get(objId);
			Optional.ofNullable(formerMOS.getDerived())
					.flatMap(DerivedModelObjectData::getParentId)
					.ifPresent(parentId -> {
						ModelObjectID parentMOID = new ModelObjectID(objId.getModelUid(), parentId);
						ModelObjectSnapshot applicableParentMOS = delta.getModifiedObjectSnapshots().get(parentMOID);
						if (applicableParentMOS == null) {
							LOG.error(String.format(
									"Former parent %s of deleted object %s should have been changed by new commit but is unchanged.",
									parentId, objId));
						} else if (!delta.isDeletion(intrinsicUri(parentMOID))) {
							List<String> children = getChildren(applicableParentMOS.getIntrinsic());
							if (children.contains(objId.getUid())) {
								LOG.error(String.format(
										"Former parent %s of deleted object %s should not contain deleted object but is still containing it.",
										parentId, objId));
							}
						}
					});
			final IntrinsicModelObjectData formerIntrinsic = currentModel.getModifiedObjectSnapshots()
					.get(objId).getIntrinsic();
			if (formerIntrinsic.getMetaclass().isRepresentationDescriptor()) {
				Optional.ofNullable(formerIntrinsic.getStructuralFeatureSettings().get("target"))
						.map(String.class::cast)
						.ifPresent(targetId -> {
							final ModelObjectID targetMoID = new ModelObjectID(objId.getModelUid(), targetId);
							getOrCreateDerived(targetMoID)
									.ifPresent(ownedDescriptorsToRemoveFrom -> ownedDescriptorsToRemoveFrom
											.getOwnedRepresentationDescriptors().remove(objId.getUid()));
						});
			}
		}

		/**
		 * Children ids are read before migrateChildrenIdList rewrites the intrinsic part, so root
		 * removal and parent assignment see the list exactly as the commit stored it.
		 */
		private void convertIntrinsicDelta(ModelObjectID objId, Set<String> applicableModelRoots,
				ModelObjectSnapshot applicableMOS) {
			final IntrinsicModelObjectData applicableIntrinsic = applicableMOS.getIntrinsic();
			final MetaclassQName metaclassQName = applicableIntrinsic.getMetaclass();

			if (metaclassQName.isRepresentationDescriptor()) {
				manageAddedOrUpdatedRepDescriptor(objId, applicableMOS);
			}
			final List<String> mosChildrenIds = ModelHistoryMigrator.getChildren(applicableIntrinsic);
			applicableModelRoots.removeAll(mosChildrenIds);

			manageDerivedStateOfAddedChildren(objId, mosChildrenIds);
			migrateChildrenIdList(objId, applicableIntrinsic);
			migrateDeprecatedAttributes(objId, applicableMOS, applicableIntrinsic);
		}

		/**
		 * Adds the descriptor to its current target's owned descriptors and, when the previous
		 * version of the descriptor pointed at a different target, removes it from that former
		 * target. For example, moving D from T1 to T2 adds D to T2 and removes it from T1; an
		 * unchanged target skips the removal.
		 */
		private void manageAddedOrUpdatedRepDescriptor(ModelObjectID objId, ModelObjectSnapshot applicableMOS) {
			// add repDesc to ownedDescriptors of target DerivedModelObjectData,
			// creating a new DerivedMOS if needed.
			String targetId = (String) applicableMOS.getIntrinsic().getStructuralFeatureSettings().get("target");
			if (targetId != null) {
				final ModelObjectID targetMoID = new ModelObjectID(objId.getModelUid(), targetId);
				getOrCreateDerived(targetMoID).ifPresent(ownedDescriptorsToAddTo -> {
					LOG.info(String.format("Adding Representation descriptor '%s' to the ownedDescriptors of its target '%s'.", objId,
							targetId));
					ownedDescriptorsToAddTo.getOwnedRepresentationDescriptors().add(objId.getUid());
				});
			} else {
				LOG.warn(String.format("Representation descriptor '%s' has no target.", objId));
			}
			Optional.ofNullable(currentModel.getModifiedObjectSnapshots().get(objId))
					.ifPresent(formerMOS -> {
						final IntrinsicModelObjectData formerIntrinsic = formerMOS.getIntrinsic();
						if (formerIntrinsic.getMetaclass().isRepresentationDescriptor()) {
							Optional.ofNullable(formerIntrinsic.getStructuralFeatureSettings().get("target"))
									.map(String.class::cast)
									.filter(formerTargetId -> !formerTargetId.equals(targetId))
									.ifPresent(formerTargetId -> {
										final ModelObjectID formerTargetMoID = new ModelObjectID(objId.getModelUid(),
												formerTargetId);
										LOG.info(String.format(
												"Removing Representation descriptor '%s' from the ownedDescriptors of its former target '%s'.",
												objId, formerTargetId));
										getOrCreateDerived(formerTargetMoID)
												.ifPresent(ownedDescriptorsToRemoveFrom -> ownedDescriptorsToRemoveFrom
														.getOwnedRepresentationDescriptors()
														.remove(objId.getUid()));
									});
						}
					});
		}

		/**
		 * Metaclasses are taken from the delta first, so new and changed children are typed with
		 * their current metaclass, and then from currentModel; ids found in neither are dropped.
		 */
		private void migrateChildrenIdList(ModelObjectID objId, IntrinsicModelObjectData applicableIntrinsic) {
			final List<TypedModelObjectRef> typedChildren = ModelHistoryMigrator.getChildren(applicableIntrinsic).stream()
					.map(uid -> Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(objId.getModelUid(), uid)))
							.map(ModelObjectSnapshot::getIntrinsic)
							.or(() -> Optional
									.ofNullable(currentModel.getModifiedObjectSnapshots().get(new ModelObjectID(objId.getModelUid(), uid)))
									.map(ModelObjectSnapshot::getIntrinsic))
							.map(imod -> new TypedModelObjectRef(uid, imod.getMetaclass()))
							.orElse(null))
					.filter(Objects::nonNull)
					.toList();
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Setting children of %s to %s", objId, typedChildren));
			}
			applicableIntrinsic.setTypedChildrenRefs(typedChildren);
			// Remove the deprecated children extension
			applicableIntrinsic.getExtensionSettings().remove("perseusContent");
		}

		/**
		 * An intrinsic name or icon hash is cleared only when a derived part could be obtained, so
		 * for an unresolvable object the value stays on the intrinsic part.
		 */
		private void migrateDeprecatedAttributes(ModelObjectID objId, ModelObjectSnapshot applicableMOS,
				IntrinsicModelObjectData applicableIntrinsic) {
			if (applicableIntrinsic.getName() != null) {
				getOrCreateDerived(objId).ifPresent(applicableDerived -> {
					applicableDerived.setTitle(applicableIntrinsic.getName());
					applicableIntrinsic.setName(null);
				});
			}
			if (applicableIntrinsic.getIconHash() != null) {
				getOrCreateDerived(objId).ifPresent(applicableDerived -> {
					applicableDerived.setIconHash(applicableIntrinsic.getIconHash());
					applicableIntrinsic.setIconHash(null);
				});
			}
		}

		/**
		 * Compares the children list with the previous version's typed children; for example,
		 * previous [a, b] and now [b, c] sets c's parentId to this object, while a is only
		 * reported in debug logging.
		 */
		private void manageDerivedStateOfAddedChildren(ModelObjectID objId, final List<String> mosChildrenIds) {
			final List<String> previousChildrenIds = Optional
					.ofNullable(currentModel.getModifiedObjectSnapshots().get(objId))
					.map(previous -> previous.getIntrinsic())
					.map(previousIntrinsic -> previousIntrinsic.getTypedChildrenRefs().stream()
							.map(typedRef -> typedRef.objectId()).toList())
					.orElseGet(List::of);
			if (LOG.isDebugEnabled()) {
				Set<String> setOfDeletedChildren = new HashSet<>(previousChildrenIds);
				setOfDeletedChildren.removeAll(mosChildrenIds);
				if (!setOfDeletedChildren.isEmpty()) {
					LOG.debug(String.format("Found %d deleted Children in %s: %s", setOfDeletedChildren.size(), objId,
							setOfDeletedChildren));
				}
			}
			Set<String> setOfAddedChildren = new HashSet<>(mosChildrenIds);
			setOfAddedChildren.removeAll(previousChildrenIds);
			if (!setOfAddedChildren.isEmpty()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Found %d added Children in %s: %s", setOfAddedChildren.size(), objId,
							setOfAddedChildren));
				}
				for (String childId : setOfAddedChildren) {
					ModelObjectID childMOId = new ModelObjectID(modelId, childId);
					getOrCreateDerived(childMOId)
							.ifPresent(derivedMOToUpdateWithChildren -> {
								derivedMOToUpdateWithChildren.setParentId(objId.getUid());
							});
				}
			}
		}

		/**
		 * Fills gaps in the delta's derived part from the previous version: title, icon hash and
		 * parent are copied only when the delta lacks them. With a previous title "X" and parent
		 * "p", a delta derived part with no title and no parent ends up with "X" and "p".
		 */
		private void convertDerivedDelta(ModelObjectID objId,
				DerivedModelObjectData applicableDerived) {
			Optional.ofNullable(currentModel.getModifiedObjectSnapshots().get(objId))
					.map(mos -> mos.getDerived())
					.ifPresent(d -> {
						if (applicableDerived.getTitle() == null) {
							applicableDerived.setTitle(d.getTitle());
						}
						if (applicableDerived.getIconHash() == null) {
							applicableDerived.setIconHash(d.getIconHash());
						}
						if (applicableDerived.getParentId().isEmpty()) {
							d.getParentId().ifPresent(applicableDerived::setParentId);
						}
						// The previous set is copied into a new TreeSet so that later additions
						// and removals affect only the delta, not currentModel; an empty previous
						// set leaves the delta's own value unchanged.
						if (d.getExtensionSettings()
								.containsKey("perseus:ownedDescriptors")) {
							SortedSet<String> set = d.getOwnedRepresentationDescriptors();
							if (!set.isEmpty()) {
								applicableDerived.getExtensionSettings().put(
										"perseus:ownedDescriptors", new TreeSet<>(set));
							}
						}
					});
		}

	}
}
