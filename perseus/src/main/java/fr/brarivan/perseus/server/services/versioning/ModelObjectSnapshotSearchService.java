/*
 * Rebuilds Model Object snapshots and model-level deltas from versioned resource states. Their
 * URIs take the form "<modelId>/<kind>/<objectId>" for objects or "<modelId>/<kind>" for models,
 * with kind i for intrinsic data, d for derived data and l for links. Each lookup asks the full
 * resource state search service for states by commit, by branch or as modified in a commit. It
 * then parses the JSON of each present state into the matching DTO with the injected ObjectMapper.
 * An object counts as present only when its intrinsic state parses, and parse failures are logged
 * and give null rather than an exception.
 */
package fr.brarivan.perseus.server.services.versioning;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.LikePatternSanitizer;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.LinksByType;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.model.versioning.ModelDelta;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.api.IFullResourceStateSearchService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

/**
 * This service exposes read operations on the Model Objects of an Artifact.
 * 
 * It reconstructs Model Object snapshots (intrinsic data, derived data and
 * links) from their resource states.
 */
@Service
public class ModelObjectSnapshotSearchService implements IModelObjectSnapshotSearchService {

	private static final Logger LOG = LoggerFactory.getLogger(ModelObjectSnapshotSearchService.class);

	/**
	 * Matches a whole object URI: numeric model ID, one kind letter, then a non-empty object ID
	 * that may itself contain slashes, such as "12/l/a/b".
	 */
	private static final Pattern OBJECT_URI_PATTERN = Pattern.compile("[0-9]+/[dil]/.+");

	/**
	 * Matches a model-level URI with no object part, such as "12/d"; since matches() needs the
	 * whole string, an object URI never matches it.
	 */
	private static final Pattern MODEL_URI_PATTERN = Pattern.compile("[0-9]+/[dil]");

	private final IFullResourceStateSearchService fullResourceStateSearchService;

	private final ObjectMapper objectMapper;

	/**
	 * Used only in findModelObjectInCommit and toUri, to escape object IDs placed into LIKE
	 * patterns and to supply the escape character sent with the pattern.
	 */
	private final LikePatternSanitizer likePatternSanitizer;

	public ModelObjectSnapshotSearchService(IFullResourceStateSearchService fullResourceStateSearchService,
			ObjectMapper objectMapper, LikePatternSanitizer likePatternSanitizer) {
		this.fullResourceStateSearchService = Objects.requireNonNull(fullResourceStateSearchService);
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.likePatternSanitizer = Objects.requireNonNull(likePatternSanitizer);
	}

	/**
	 * Returns the snapshot of a Model Object at a certain commit (intrinsic
	 * data, derived data and links).
	 * 
	 * @param objectId
	 *            the Model Object ID
	 * @param commit
	 *            The commit to consider
	 * @return The snapshot of the Model Object at this commit, empty if it has
	 *         no intrinsic data
	 */
	@Override
	public Optional<ModelObjectSnapshot> findModelObjectInCommit(IModelObjectID objectId, ICommit commit) {
		// The pattern "modelId/_/objectId" puts '_', the LIKE single-character wildcard, in the
		// kind position, so one query returns the i, d and l states of the object at that commit;
		// model 7 and object "abc" give "7/_/abc".
		List<? extends IFullResourceState> activeResourceStates = fullResourceStateSearchService
				.findActiveStatesByCommitAndUri(commit.getId(), IFullResourceStateSearchService.UriIs.LIKE,
						toUri(objectId, '_'), likePatternSanitizer.getEscape());

		return toModelObjectSnapshot(objectId, activeResourceStates);
	}

	/**
	 * Unlike the commit lookup, this asks for the three exact URIs of the object and, for each,
	 * takes the latest non-deleted state on the branch.
	 */
	@Override
	public Optional<ModelObjectSnapshot> findLatestModelObjectNonDeletedSnapshot(IBranch branch,
			IModelObjectID objectId) {
		// This lookup takes exact URIs, so the object ID is passed unsanitized.
		List<? extends IFullResourceState> activeResourceStates = fullResourceStateSearchService
				.findLatestNonDeletedStates(branch, List.of(toResourceStateId(objectId, "i"),
						toResourceStateId(objectId, "d"), toResourceStateId(objectId, "l")));

		return toModelObjectSnapshot(objectId, activeResourceStates);
	}

	/**
	 * Takes the first present state whose URI starts with "modelId/i/", then does the same for
	 * "/d/" and "/l/". The object ID part is not compared, so the list must already hold only this
	 * object's states. The result is empty when no intrinsic state is present or its JSON fails to
	 * parse, since parseState then returns null.
	 */
	private Optional<ModelObjectSnapshot> toModelObjectSnapshot(IModelObjectID objectId,
			List<? extends IFullResourceState> activeResourceStates) {
		IntrinsicModelObjectData intrinsic = activeResourceStates.stream()
				.filter(frs -> frs.getResourceState().getUri().startsWith(Long.toString(objectId.getModelId()) + "/i/"))
				.filter(frs -> frs.getState().isPresent()).findFirst()
				.map(frs -> parseState(frs, IntrinsicModelObjectData.class)).orElse(null);
		// Covers both an absent intrinsic state and one whose JSON could not be parsed.
		if (intrinsic == null) {
			// If a Model Object doesn't have intrinsic data, it means it is
			// deleted at the given commit.
			return Optional.empty();
		}

		ModelObjectSnapshot result = new ModelObjectSnapshot();
		result.setIntrinsic(intrinsic);

		// Derived data and links are optional: when missing or unparseable, map yields an empty
		// Optional and the setter is not called.
		activeResourceStates.stream()
				.filter(frs -> frs.getResourceState().getUri().startsWith(Long.toString(objectId.getModelId()) + "/d/"))
				.filter(frs -> frs.getState().isPresent()).findFirst()
				.map(frs -> parseState(frs, DerivedModelObjectData.class)).ifPresent(result::setDerived);
		activeResourceStates.stream()
				.filter(frs -> frs.getResourceState().getUri().startsWith(Long.toString(objectId.getModelId()) + "/l/"))
				.filter(frs -> frs.getState().isPresent()).findFirst()
				.map(frs -> parseState(frs, new TypeReference<List<LinksByType>>() {
				})).ifPresent(result::setLinks);

		return Optional.of(result);
	}

	/**
	 * Keyed by the given IDs, the result holds only objects with a present intrinsic state, so
	 * objects absent at the commit are left out rather than mapped to null.
	 */
	@Override
	public Map<IModelObjectID, ModelObjectSnapshot> findModelObjectsInCommit(
			Collection<? extends IModelObjectID> objectIds, ICommit commit) {
		// Three exact URIs per object, so n IDs make 3n URIs in one query; model 7 and object
		// "abc" give "7/i/abc", "7/d/abc" and "7/l/abc".
		final List<String> uris = objectIds.stream()
				.flatMap(moId -> Stream.of("i", "d", "l").map(kind -> toResourceStateId(moId, kind))).toList();
		final List<? extends IFullResourceState> activeStates = fullResourceStateSearchService
				.findActiveStatesByCommitAndUri(commit.getId(), uris);
		// Indexes states by URI for the lookups below; Collectors.toMap throws
		// IllegalStateException if two states share a URI.
		final Map<String, ? extends IFullResourceState> activeStatesByUri = activeStates.stream()
				.collect(Collectors.toMap(s -> s.getResourceState().getUri(), s -> s));

		// Keeps only IDs whose intrinsic state exists with data, the same rule as
		// toModelObjectSnapshot; a duplicate ID in objectIds makes the final toMap throw
		// IllegalStateException.
		return objectIds.stream().filter(
				objId -> Optional.ofNullable(activeStatesByUri.get(toResourceStateId(objId, "i"))).filter(frs -> frs.getState().isPresent()).isPresent())
				.map(objId -> {
					ModelObjectSnapshot result = new ModelObjectSnapshot();

					IFullResourceState frs = activeStatesByUri.get(toResourceStateId(objId, "i"));
					// If this JSON fails to parse, parseState returns null and the entry is still
					// kept, with null intrinsic data.
					result.setIntrinsic(parseState(frs, IntrinsicModelObjectData.class));

					Optional.ofNullable(activeStatesByUri.get(toResourceStateId(objId, "d"))).filter(f -> f.getState().isPresent())
							.ifPresent(f -> result.setDerived(parseState(f, DerivedModelObjectData.class)));

					Optional.ofNullable(activeStatesByUri.get(toResourceStateId(objId, "l"))).filter(f -> f.getState().isPresent())
							.ifPresent(f -> result.setLinks(parseState(f, new TypeReference<List<LinksByType>>() {
							})));

					// Explicit type arguments keep the map key typed as IModelObjectID for the
					// final collector.
					return Pair.<IModelObjectID, ModelObjectSnapshot>of(objId, result);
				})
				.collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
	}

	/**
	 * Sorts every state modified in the commit by URI shape. Object URIs fill per-object
	 * snapshots, model URIs set the model's intrinsic or derived data, and any other URI is logged
	 * and skipped. Each raw resource state is also kept by URI in the returned delta, whatever its
	 * shape.
	 */
	@Override
	public ModelDelta findModifiedModelObjectsInCommit(CommitID commitId) {
		final List<? extends IFullResourceState> modifiedStates = this.fullResourceStateSearchService
				.findModifiedStatesByCommitId(commitId);
		// Snapshots here hold only the parts changed in this commit, for example links alone.
		final Map<ModelObjectID, ModelObjectSnapshot> snapshotsById = new HashMap<>();
		// Stay null unless a model-level state of that kind was modified; if several match, the
		// last one read wins.
		IntrinsicModelData intrinsicModelData = null;
		DerivedModelData derivedModelData = null;
		final Map<String, IResourceState> resourceStatesByUri = new HashMap<>(modifiedStates.size());
		for (IFullResourceState frs : modifiedStates) {
			final String uri = frs.getResourceState().getUri();
			resourceStatesByUri.put(uri, frs.getResourceState());
			if (isObjectUri(uri)) {
				String objId = getObjectId(uri);
				long modelId = getModelId(uri);
				ModelObjectID moId = new ModelObjectID(modelId, objId);
				// Reusing the entry lets the i, d and l states of one object, in any order, fill a
				// single snapshot.
				ModelObjectSnapshot snapshot = snapshotsById.computeIfAbsent(moId, k -> new ModelObjectSnapshot());
				switch (getKind(uri)) {
				case 'd':
					snapshot.setDerived(parseState(frs, DerivedModelObjectData.class));
					break;
				case 'i':
					snapshot.setIntrinsic(parseState(frs, IntrinsicModelObjectData.class));
					break;
				case 'l':
					snapshot.setLinks(parseState(frs, new TypeReference<List<LinksByType>>() {
					}));
					break;
				default:
					LOG.warn(String.format("Unknown kind of Model Object Resource State URI: %s", uri));
				}
			} else if (isModelUri(uri)) {
				// A model URI of kind 'l' passes MODEL_URI_PATTERN but has no model-level slot
				// here, so it reaches the default branch and is only logged.
				switch (getKind(uri)) {
				case 'd':
					derivedModelData = parseState(frs, DerivedModelData.class);
					break;
				case 'i':
					intrinsicModelData = parseState(frs, IntrinsicModelData.class);
					break;
				default:
					LOG.warn(String.format("Unknown kind of Model Resource State URI: %s", uri));
				}
			} else {
				LOG.warn(String.format("Unknown format of Resource State URI: %s", uri));
			}
		}
		return new ModelDelta(intrinsicModelData, derivedModelData, snapshotsById, resourceStatesByUri);
	}

	private boolean isModelUri(String uri) {
		return MODEL_URI_PATTERN.matcher(uri).matches();
	}

	private boolean isObjectUri(String uri) {
		return OBJECT_URI_PATTERN.matcher(uri).matches();
	}

	/**
	 * Returns everything after the second slash: "7/l/x/y" has slashes at 1 and 3, so the result
	 * is "x/y"; the URI must already match OBJECT_URI_PATTERN.
	 */
	private String getObjectId(String uri) {
		return uri.substring(uri.indexOf('/', uri.indexOf('/') + 1) + 1);
	}

	/**
	 * Parses the digits before the first slash, so "12/d" gives 12; a digit run beyond the long
	 * range throws NumberFormatException although the pattern accepts it.
	 */
	private long getModelId(String uri) {
		return Long.parseLong(uri.substring(0, uri.indexOf('/')));
	}

	/**
	 * The character right after the first slash, e.g. 'i' for "12/i/abc".
	 */
	private char getKind(String uri) {
		return uri.charAt(uri.indexOf('/') + 1);
	}

	/**
	 * Builds an exact, unescaped URI: model 7, kind "d", object "abc" gives "7/d/abc"; unlike
	 * toUri it does not sanitize, so it fits only exact-match lookups.
	 */
	private String toResourceStateId(IModelObjectID moId, String kind) {
		return new StringBuilder().append(moId.getModelId()).append('/').append(kind).append('/')
				.append(moId.getObjectId()).toString();
	}

	/**
	 * Returns null when the state is absent or its JSON cannot be read as clazz; the IOException
	 * is logged with the state hash and not rethrown, so callers treat null as missing data.
	 */
	private <T> T parseState(IFullResourceState frs, Class<T> clazz) {
		return frs.getState().filter(Objects::nonNull).map(state -> {
			try {
				return objectMapper.readValue(state.getDataAsStream(), clazz);
			} catch (IOException e) {
				LOG.error(String.format("State '%s' cannot be parsed as a %s", state.getHash(), clazz.getSimpleName()),
						e);
				return null;
			}
		}).orElse(null);
	}

	/**
	 * Same contract as the Class overload, for generic targets such as List<LinksByType> that a
	 * Class object cannot express.
	 */
	private <T> T parseState(IFullResourceState frs, TypeReference<T> typeRef) {
		return frs.getState().filter(Objects::nonNull).map(state -> {
			try {
				return objectMapper.readValue(state.getDataAsStream(), typeRef);
			} catch (IOException e) {
				LOG.error(String.format("State '%s' cannot be parsed as a %s", state.getHash(), typeRef.getType()), e);
				return null;
			}
		}).orElse(null);
	}

	/**
	 * Only the object ID is escaped, so the kind character passed in (here '_') stays a wildcard,
	 * while the numeric model ID has nothing to escape.
	 */
	private String toUri(IModelObjectID objectId, char kind) {
		return String.format("%d/%s/%s", objectId.getModelId(), kind,
				likePatternSanitizer.sanitize(objectId.getObjectId()));
	}
}
