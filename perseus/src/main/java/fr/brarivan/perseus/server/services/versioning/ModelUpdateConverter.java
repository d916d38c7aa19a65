/*
 * Turns one model update (a model DTO with roots, proxies, a flat reference list and prefix
 * mappings) into versioned resource states, each holding JSON bytes written by Jackson and wrapped
 * by the versioning factory. The constructor sorts the update's references into lookup maps.
 * convert() then registers an intrinsic/derived state pair for every proxy and every object found
 * by walking containment, fills each object's pair from attributes, links, containments and
 * references, and ends with the two model-level states. The shared statesByUid map must hold every
 * object before any object is converted, because typed root and child refs read target metaclasses
 * from it. A second convert() call throws on the first proxy or object, since statesByUid keeps
 * its entries.
 */
package fr.brarivan.perseus.server.services.versioning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelInfo;
import fr.brarivan.perseus.server.dto.model.AbstractModelObject;
import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.dto.model.ModelObjectDTO;
import fr.brarivan.perseus.server.dto.model.ModelProxyDTO;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.services.IModelMappingResolver;
import fr.brarivan.perseus.server.services.MappingRegistry;
import fr.brarivan.perseus.server.services.ModelContext;
import fr.brarivan.perseus.server.services.api.dto.TypedModelObjectRef;
import fr.brarivan.perseus.server.services.api.dto.versioning.AbstractModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.api.FullResourceStateVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.data.util.Pair;

public class ModelUpdateConverter {

	/**
	 * State type names passed to the versioning factory; their lowercased first letter also
	 * becomes the state segment of the resource URI, e.g. "i" in "42/i/abc".
	 */
	public static final String INTRINSIC_STATE_TYPE = "intrinsic";

	public static final String DERIVED_STATE_TYPE = "derived";

	public static final String LINKS_STATE_TYPE = "links";

	// TODO: put this in a common lib/ dto
	private static final int REF_DERIVED = 0b0010;

	private static final Logger LOG = LoggerFactory.getLogger(ModelUpdateConverter.class);

	private final IVersioningFactory versioningFactory;

	/**
	 * The update being converted; convert() writes parentUid into its nested model objects while
	 * flattening the containment tree.
	 */
	private final ModelUpdateDTO modelUpdateDTO;

	/**
	 * Resolves this update's local prefixes to metamodels, metaclasses and database prefixes,
	 * built from the update's own mappings.
	 */
	private final MappingRegistry mappingRegistry;

	private final MessageSourceAccessor modelMessageSourceAccessor;

	/**
	 * Backed by the inner resolver, so structural feature lookups resolve prefixes through this
	 * update's mappings rather than only the registries.
	 */
	private final ModelContext modelContext;

	private final ObjectMapper objectMapper;

	// maps uid -> Pair(intrinsicState, derivedState)
	private Map<String, Pair<IntrinsicModelObjectData, DerivedModelObjectData>> statesByUid;

	// maps target Uid -> descriptor Uids
	private Map<String, List<String>> descriptorsByTarget;

	// maps elementUid -> refKind (name) -> index -> targetUId
	private Map<String, Map<String, Map<Integer, String>>> intrinsicRefs;

	// maps elementUid -> refKind (name) -> index -> targetUId
	private Map<String, Map<String, Map<Integer, String>>> derivedRefs;

	/**
	 * computeReferences must run last, because it creates the maps that convert() fills; the
	 * context's resolver reads mappingRegistry through the outer instance, so the registry is
	 * assigned first.
	 */
	public ModelUpdateConverter(IVersioningFactory versioningFactory,//
			IMetamodelRegistry mmRegistry, //
			IMetaclassRegistry mcRegistry,//
			ModelUpdateDTO modelUpdateDTO, //
			@Qualifier("modelMessageSourceAccessor") MessageSourceAccessor msgAccessor) {
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.modelUpdateDTO = Objects.requireNonNull(modelUpdateDTO);
		this.modelMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.mappingRegistry = new MappingRegistry(modelUpdateDTO.getMappings(), mmRegistry, modelMessageSourceAccessor);
		this.modelContext = new ModelContext(mmRegistry, mcRegistry, new InMemoryModelMappingResolver());
		objectMapper = new ObjectMapper();
		// Lets the mapper handle JDK 8 types such as Optional when writing state data.
		objectMapper.registerModule(new Jdk8Module());
		computeReferences();
	}

	/**
	 * Proxies and objects are registered before any object is converted, and model-level states
	 * come last, so the result lists object states in flattened order followed by the model's
	 * intrinsic and derived states.
	 */
	public List<FullResourceStateVO> convert() { // NOSONAR
		List<FullResourceStateVO> res = new ArrayList<>();
		// Flattening also stamps each non-root object with its container's uid, which
		// convertExtensions later copies to "perseus:parent".
		List<ModelObjectDTO> allModelObjects = getAllModelObjects(modelUpdateDTO.getModelDTO().getRoots(), null);
		List<ModelProxyDTO> allProxies = modelUpdateDTO.getModelDTO().getProxies();
		// Proxies get a state pair only so references to them can resolve a metaclass; no resource
		// state is emitted for a proxy. Registering them first means an object reusing a proxy uid
		// fails as a duplicate.
		for (ModelProxyDTO proxy : allProxies) {
			IntrinsicModelObjectData intrinsic = new IntrinsicModelObjectData();
			DerivedModelObjectData derived = new DerivedModelObjectData();
			if (statesByUid.putIfAbsent(proxy.getUid(), Pair.of(intrinsic, derived)) != null) {
				throw new IllegalArgumentException(String.format("Duplicate object ID '%s' of type %s",
						proxy.getUid(), proxy.getMetaclass().getName()));
			}
			MetaclassDTO metaclass = mappingRegistry.getMetaclass(proxy.getMetaclass());
			// String.valueOf turns a null metamodel URI into the text "null" instead of failing.
			MetaclassQName qName = new MetaclassQName(metaclass.getName(), String.valueOf(metaclass.getMetamodelURI()));
			intrinsic.setMetaclass(qName);
			Optional.ofNullable(proxy.getName()).ifPresent(derived::setTitle);
			Optional.ofNullable(proxy.getModelUri())
					.ifPresent(modelUri -> derived.getExtensionSettings().put("perseus:proxyModelUri", modelUri));
		}
		// First pass: only registers states and metaclasses, so every object is known before the
		// second pass resolves references and typed children that point at later objects.
		allModelObjects.stream().forEach(modelObjectDTO -> {
			IntrinsicModelObjectData intrinsic = new IntrinsicModelObjectData();
			DerivedModelObjectData derived = new DerivedModelObjectData();
			if (statesByUid.putIfAbsent(modelObjectDTO.getUid(), Pair.of(intrinsic, derived)) != null) {
				throw new IllegalArgumentException(String.format("Duplicate object ID '%s' of type %s",
						modelObjectDTO.getUid(), modelObjectDTO.getMetaclass().getName()));
			}
			MetaclassDTO metaclass = mappingRegistry.getMetaclass(modelObjectDTO.getMetaclass());
			MetaclassQName qName = new MetaclassQName(metaclass.getName(), String.valueOf(metaclass.getMetamodelURI()));
			intrinsic.setMetaclass(qName);
		});
		allModelObjects.stream().forEach(modelObjectDTO -> {
			try {
				res.addAll(toResourceStates(modelObjectDTO));
			} catch (JsonProcessingException e) {
				throw new IllegalStateException(e);
			}
			Pair<IntrinsicModelObjectData, DerivedModelObjectData> states = statesByUid.get(modelObjectDTO.getUid());
			// The "target" setting is read after toResourceStates filled the settings, so it comes
			// from an intrinsic attribute or a unary reference; non-string values are ignored.
			if (states.getFirst().getMetaclass().isRepresentationDescriptor()) {
				String target = Optional.ofNullable(states.getFirst().getStructuralFeatureSettings().get("target"))
						.filter(String.class::isInstance).map(String.class::cast).orElse(null);
				if (target != null) {
					descriptorsByTarget.computeIfAbsent(target, s -> new ArrayList<>()).add(modelObjectDTO.getUid());
				}
			}
		});
		// Each target's descriptor uids are stored as a sorted TreeSet; a target uid with no
		// registered state makes get return null and the call throws a NullPointerException.
		descriptorsByTarget.forEach((k, v) -> statesByUid.get(k).getSecond().getExtensionSettings()
				.put("perseus:ownedDescriptors", new TreeSet<>(v)));
		try {
			res.addAll(toResourceStates(modelUpdateDTO.getModelDTO()));
			return res;
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Splits references into intrinsic and derived maps by the derived flag bit and nests them as
	 * source uid, reference name, then index, e.g. flags 0b0110 go to derivedRefs while 0b0101 go
	 * to intrinsicRefs.
	 */
	private void computeReferences() {
		this.intrinsicRefs = new HashMap<>();
		this.derivedRefs = new HashMap<>();
		this.statesByUid = new HashMap<>();
		this.descriptorsByTarget = new HashMap<>();
		modelUpdateDTO.getModelDTO().getReferences().stream().forEach(ref -> {
			boolean isDerived = (ref.getFlags() & REF_DERIVED) == REF_DERIVED;
			Map<String, Map<Integer, String>> sourceObjectMap = null;
			if (isDerived) {
				sourceObjectMap = derivedRefs.computeIfAbsent(ref.getSourceUid(), id -> new TreeMap<>());
			} else {
				sourceObjectMap = intrinsicRefs.computeIfAbsent(ref.getSourceUid(), id -> new TreeMap<>());
			}
			// TreeMap keys keep targets in ascending index order, so indices 2 then 0 read back as
			// index 0 first; a repeated index keeps the last target.
			sourceObjectMap.computeIfAbsent(ref.getType().getName(), type -> new TreeMap<>()).put(ref.getIndex(),
					ref.getTargetUid());
		});
	}

	/**
	 * Model resources correspond to root level attributes and references
	 */
	private List<FullResourceStateVO> toResourceStates(ModelDTO modelDTO)
			throws JsonProcessingException, IllegalArgumentException {
		ModelSnapshot modelSnapshot = toModelSnapshot();
		// A model always yields exactly two states, intrinsic then derived.
		return List.of(
				createModelFullResourceStateVO(modelDTO.getId(), INTRINSIC_STATE_TYPE, modelSnapshot.intrinsic()),
				createModelFullResourceStateVO(modelDTO.getId(), DERIVED_STATE_TYPE, modelSnapshot.derived()));
	}

	private List<FullResourceStateVO> toResourceStates(ModelObjectDTO modelObjectDTO)
			throws JsonProcessingException, IllegalArgumentException {
		List<FullResourceStateVO> resourceStates = new ArrayList<>(2);
		ModelObjectSnapshot modelObjectSnapshot = toModelObjectSnapshot(modelObjectDTO);
		resourceStates.add(createModelObjectFullResourceStateVO(modelObjectDTO.getUid(), INTRINSIC_STATE_TYPE,
				modelObjectSnapshot.getIntrinsic()));
		// The derived state is written only when toModelObjectSnapshot found derived data to set.
		if (modelObjectSnapshot.hasDerived()) {
			resourceStates.add(createModelObjectFullResourceStateVO(modelObjectDTO.getUid(), DERIVED_STATE_TYPE,
					modelObjectSnapshot.getDerived()));
		}
		return resourceStates;
	}

	private FullResourceStateVO createModelFullResourceStateVO(long modelId, String stateType, Object data)
			throws JsonProcessingException {
		// The URI uses the update's model id and the state type's first letter, e.g. model 42 and
		// "derived" give "42/d".
		return new FullResourceStateVO(
				computeModelResourceStateUri(modelUpdateDTO.getModelDTO().getId(), stateType),
				versioningFactory.newState(objectMapper.writeValueAsBytes(data), stateType));
	}

	private FullResourceStateVO createModelObjectFullResourceStateVO(String modelObjectId, String stateType,
			Object data) throws JsonProcessingException {
		// E.g. model 42, object "abc" and "intrinsic" give "42/i/abc".
		return new FullResourceStateVO(
				computeModelObjectResourceStateUri(modelUpdateDTO.getModelDTO().getId(), modelObjectId, stateType),
				versioningFactory.newState(objectMapper.writeValueAsBytes(data), stateType));
	}

	/**
	 * Builds the model-level snapshot: name, description and metamodels go to intrinsic, icon hash
	 * and typed root refs to derived.
	 */
	private ModelSnapshot toModelSnapshot() throws JsonProcessingException, IllegalArgumentException {
		ModelDTO modelDTO = modelUpdateDTO.getModelDTO();
		IntrinsicModelData intrinsic = new IntrinsicModelData();
		intrinsic.setName(modelDTO.getName());
		intrinsic.setDescription(modelDTO.getDescription());
		for (Map.Entry<String, String> localPrefixToHashEntry : modelUpdateDTO.getMappings().entrySet()) {
			MetamodelDTO metamodel = mappingRegistry.getMetamodel(localPrefixToHashEntry.getKey());
			MetamodelInfo toRegister = new MetamodelInfo(metamodel.getUri(), metamodel.getHash());
			// Metamodels are keyed by database prefix, not by the update's local prefix, so stored
			// states do not depend on client-chosen prefixes.
			intrinsic.getMetamodels().put(mappingRegistry.getDbPrefix(localPrefixToHashEntry.getKey()), toRegister);
		}
		// TODO: check if we will use a typedId, or a uuid directly in the dto
		List<TypedModelObjectRef> roots = modelDTO.getRoots().stream().map(AbstractModelObject::getUid).map(objId -> {
			IntrinsicModelObjectData imod = statesByUid.get(objId).getFirst();
			return new TypedModelObjectRef(objId, imod.getMetaclass());
		}).toList();
		DerivedModelData derived = new DerivedModelData(modelDTO.getIconHash(), roots);
		return ModelSnapshot.newModelSnapshot().withIntrinsic(intrinsic).withDerived(derived).build();
	}

	/**
	 * Fills the object's pre-registered state pair in order: title and icon, attributes, links,
	 * containments, then intrinsic and derived references, so a later step overwrites a same-named
	 * setting from an earlier one.
	 */
	private ModelObjectSnapshot toModelObjectSnapshot(ModelObjectDTO modelObjectDTO) // NOSONAR
			throws JsonProcessingException, IllegalArgumentException {
		String modelObjectId = modelObjectDTO.getUid();
		ModelObjectSnapshot res = new ModelObjectSnapshot();
		MetaclassDTO metaclass = mappingRegistry.getMetaclass(modelObjectDTO.getMetaclass());
		Pair<IntrinsicModelObjectData, DerivedModelObjectData> states = statesByUid.get(modelObjectDTO.getUid());
		IntrinsicModelObjectData intrinsic = states.getFirst();
		DerivedModelObjectData derived = states.getSecond();
		derived.setTitle(modelObjectDTO.getName());
		derived.setIconHash(modelObjectDTO.getIconHash());
		convertAttributes(modelObjectDTO, metaclass, intrinsic, derived);
		convertExtensions(modelObjectDTO, intrinsic, derived);
		// Collectors.toMap rejects null values, so each containment value is wrapped in an
		// Optional and unwrapped when copied into the settings; two entries with the same
		// reference name make toMap throw.
		Map<String, Optional<Object>> containments = modelObjectDTO.getContains().entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey().getName(), //
						entry -> {
							MReferenceDTO refDTO = findMRef(metaclass, entry.getKey().getName());
							List<String> value = entry.getValue().stream().map(AbstractModelObject::getUid).toList();
							Object result;
							// A many-valued containment keeps the child uid list, even if empty; a
							// unary one keeps the first child, or null when empty, and logs a
							// warning when more than one child is present.
							if (refDTO.isMany()) {
								result = value;
							} else {
								if (value.isEmpty()) {
									result = null;
								} else {
									result = value.get(0);
									if (value.size() > 1) {
										LOG.warn(modelMessageSourceAccessor.getMessage("ref.cont.unary.many",
												new Object[] { entry.getKey(), metaclass.getName(),
														modelObjectDTO.getUid() }));
									}
								}
							}
							return Optional.ofNullable(result);

						}));
		containments.forEach((name, value) -> intrinsic.getStructuralFeatureSettings().put(name, value.orElse(null)));
		// References run after containments, so a reference with the same name as a containment
		// replaces the containment value.
		populate(intrinsic, intrinsicRefs, modelObjectId, metaclass);
		populate(derived, derivedRefs, modelObjectId, metaclass);

		res.setIntrinsic(intrinsic);
		// An empty derived part is left unset, which makes toResourceStates skip the derived state
		// for this object.
		if (!derived.isEmpty()) {
			res.setDerived(derived);
		}
		return res;
	}

	/**
	 * Each prop goes to the derived or intrinsic settings according to its attribute's derived
	 * flag; a null props map adds nothing, and a prop unknown to the metaclass throws.
	 */
	private void convertAttributes(ModelObjectDTO modelObjectDTO, MetaclassDTO metaclass,
			IntrinsicModelObjectData intrinsic, DerivedModelObjectData derived) {
		if (modelObjectDTO.getProps() != null) {
			for (Map.Entry<String, Object> prop : modelObjectDTO.getProps().entrySet()) {
				MAttributeDTO attribute = findAttribute(metaclass, prop.getKey());
				AbstractModelObjectData resource;
				if (attribute.isDerived()) {
					resource = derived;
				} else {
					resource = intrinsic;
				}
				Object value = prop.getValue();
				Object sfs = computeAttributeSetting(modelObjectDTO, metaclass, prop, attribute, value);
				resource.getStructuralFeatureSettings().put(prop.getKey(), sfs);
			}
		}
	}

	/**
	 * Only "perseus:image" is treated as intrinsic; every other link, and the parent uid set
	 * during flattening, goes to derived extension settings.
	 */
	private void convertExtensions(ModelObjectDTO modelObjectDTO, IntrinsicModelObjectData intrinsic,
			DerivedModelObjectData derived) {
		if (modelObjectDTO.getLinks() != null) {
			for (Map.Entry<String, Object> linkEntry : modelObjectDTO.getLinks().entrySet()) {
				if ("perseus:image".equals(linkEntry.getKey())) {
					intrinsic.getExtensionSettings().put(linkEntry.getKey(), linkEntry.getValue());
				} else {
					derived.getExtensionSettings().put(linkEntry.getKey(), linkEntry.getValue());
				}
			}
		}
		if (modelObjectDTO.getParentUid() != null) {
			derived.getExtensionSettings().put("perseus:parent", modelObjectDTO.getParentUid());
		}
	}

	/**
	 * Normalizes a value to the attribute's multiplicity: many-valued "x" becomes ["x"] and null
	 * becomes an empty list; unary [a, b] becomes a with a warning, [] becomes null, and a plain
	 * value passes through.
	 */
	private Object computeAttributeSetting(ModelObjectDTO modelObjectDTO, MetaclassDTO metaclass, //
			Map.Entry<String, Object> prop, MAttributeDTO attribute, Object value) {
		Object result;
		if (attribute.isMany()) {
			if (value instanceof Collection) {
				result = value;
			} else if (value == null) {
				result = List.of();
			} else {
				result = List.of(value);
			}
		} else {
			if (value == null) {
				result = null;
			} else if (value instanceof Collection collectionValue) {
				if (collectionValue.isEmpty()) {
					result = null;
				} else {
					result = collectionValue.iterator().next();
					if (collectionValue.size() > 1) {
						LOG.warn(modelMessageSourceAccessor.getMessage("att.unary.many", new Object[] { prop.getKey(),
								metaclass.getName(), modelObjectDTO.getUid() }));
					}
				}
			} else {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Fails with the localized "unknown.att" message when the name is absent from the metaclass's
	 * features or names a reference.
	 */
	private MAttributeDTO findAttribute(MetaclassDTO metaclass, String propertyName) {
		Map<String, AbstractMStructuralFeatureDTO> allStructuralFeatures = modelContext
				.getAllStructuralFeatures(metaclass.getUid());
		AbstractMStructuralFeatureDTO feature = allStructuralFeatures.get(propertyName);
		if (feature instanceof MAttributeDTO) {
			return (MAttributeDTO) feature;
		} else {
			throw new IllegalArgumentException(modelMessageSourceAccessor.getMessage("unknown.att",
					new String[] { propertyName, metaclass.getName() }));
		}
	}

	/**
	 * Fails with the localized "unknown.ref" message when the name is absent or names an
	 * attribute.
	 */
	private MReferenceDTO findMRef(MetaclassDTO metaclass, String refName) {
		Map<String, AbstractMStructuralFeatureDTO> allStructuralFeatures = modelContext
				.getAllStructuralFeatures(metaclass.getUid());
		AbstractMStructuralFeatureDTO feature = allStructuralFeatures.get(refName);
		if (feature instanceof MReferenceDTO) {
			return (MReferenceDTO) feature;
		} else {
			throw new IllegalArgumentException(
					modelMessageSourceAccessor.getMessage("unknown.ref", new String[] { refName, metaclass.getName() }));
		}
	}

	/**
	 * Returns all given objects first, then for each of them its descendants in the same pattern,
	 * e.g. roots A, B with A containing C give A, B, C. Top-level calls pass null, so roots keep
	 * their existing parentUid.
	 */
	private static List<ModelObjectDTO> getAllModelObjects(Collection<ModelObjectDTO> roots, String parentUid) {
		List<ModelObjectDTO> res = new ArrayList<>(roots);
		for (ModelObjectDTO root : roots) {
			if (parentUid != null) {
				root.setParentUid(parentUid);
			}
			root.getContains().values().forEach(children -> res.addAll(getAllModelObjects(children, root.getUid())));
		}
		return res;
	}

	/**
	 * Copies one source object's references of one kind into the given state; "perseusContent" on
	 * intrinsic data becomes typed children refs, and "perseusParent" is skipped.
	 */
	private void populate(AbstractModelObjectData data, Map<String, Map<String, Map<Integer, String>>> refsMap,
			String sourceId, MetaclassDTO metaclass) {
		Map<String, Map<Integer, String>> sourceIdMap = refsMap.get(sourceId);
		if (sourceIdMap != null) {
			Map<String, Object> res = new HashMap<>();
			sourceIdMap.forEach((refName, targetMap) -> {
				// children are kept as typed refs instead of a structural feature setting
				if ("perseusContent".equals(refName) && data instanceof IntrinsicModelObjectData intrinsic) {
					List<TypedModelObjectRef> list = targetMap.values().stream().map(uid -> {
						// Each child uid must already be registered, proxies included, or get
						// returns null and the call throws.
						IntrinsicModelObjectData imod = statesByUid.get(uid).getFirst();
						return new TypedModelObjectRef(uid, imod.getMetaclass());
					}).toList();
					intrinsic.setTypedChildrenRefs(list);
				} else if (!"perseusParent".equals(refName)) {
					MReferenceDTO refDTO = findMRef(metaclass, refName);
					Object sfs;
					if (refDTO.isMany()) {
						// Many-valued references keep the TreeMap's values, ordered by index;
						// unary ones take the lowest-index target and warn when more exist.
						sfs = targetMap.values();
					} else {
						if (targetMap.values().isEmpty()) {
							sfs = null;
						} else {
							sfs = targetMap.values().iterator().next();
							if (targetMap.values().size() > 1) {
								LOG.warn(modelMessageSourceAccessor.getMessage("ref.unary.many",
										new Object[] { refName, metaclass.getName(), sourceId }));
							}
						}
					}
					res.put(refName, sfs);
				}
			});
			// putAll replaces same-named attribute or containment settings already in the state.
			if (!res.isEmpty()) {
				data.getStructuralFeatureSettings().putAll(res);
			}
		}
	}

	/**
	 * E.g. modelId 42 and "intrinsic" give "42/i".
	 */
	private static String computeModelResourceStateUri(long modelId, String stateKind) {
		return String.format("%d/%s", modelId, Character.valueOf(stateKind.toLowerCase().charAt(0)));
	}

	/**
	 * E.g. modelId 42, object "abc" and "derived" give "42/d/abc".
	 */
	static String computeModelObjectResourceStateUri(long modelId, String modelObjectId, String stateKind) {
		return String.format("%d/%s/%s", modelId, Character.valueOf(stateKind.toLowerCase().charAt(0)), modelObjectId);
	}

	/**
	 * Resolves prefixes only through this converter's mapping registry; Optional.ofNullable turns
	 * a null registry result into an empty Optional.
	 */
	private final class InMemoryModelMappingResolver implements IModelMappingResolver {

		@Override
		public Optional<MetamodelDTO> resolveNsPrefix(String nsPrefix) {
			return Optional.ofNullable(ModelUpdateConverter.this.mappingRegistry.getMetamodel(nsPrefix));
		}

		@Override
		public Optional<Long> resolveMetamodelIdForModelPrefix(String prefix) {
			// An unresolved prefix yields an empty Optional rather than a metamodel id.
			return resolveNsPrefix(prefix).map(MetamodelDTO::getId);
		}
	}

}
