/*
 * Turns a submitted model update into persisted rows inside a transaction callback. Images whose
 * hash the repository does not already hold for the model are stored, then every contained object
 * and proxy in the model DTO becomes a model object entity. Containments and references are first
 * gathered into the shared outgoingMap and incomingMap, and are copied onto the entities only
 * after all of them exist, so targets met later in the traversal still get their links. The model
 * field must be set by a subclass before addModelContent runs; that method saves the model with
 * its prefix mappings before the objects, and applies link changes last.
 */
package fr.brarivan.perseus.server.services;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.brarivan.perseus.server.IImage;
import fr.brarivan.perseus.server.IMetamodelMapping;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.dto.model.ModelObjectDTO;
import fr.brarivan.perseus.server.dto.model.ModelProxyDTO;
import fr.brarivan.perseus.server.dto.model.ModelRefDTO;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.model.IModelLinkChangeManager;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Stores all the model contents on the server side
 */
public abstract class AbstractModelSaveOperation implements TransactionCallback<Long> {

	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractModelSaveOperation.class);

	protected final ModelSaveInput input;

	protected final ModelUpdateDTO mu;

	protected final IModelLinkChangeManager modelLinkChangeManager;

	protected final MessageSourceAccessor modelMessageSourceAccessor;

	protected final ApplicationEventPublisher eventPublisher;

	/**
	 * Keyed by source object uid, then by reference name; the value is a list of target uids for
	 * many-valued references, or a single target uid otherwise.
	 */
	protected final Map<String, Map<String, Object>> outgoingMap = new HashMap<>();

	/**
	 * Keyed by target object uid, then by reference name; the values are always lists of source
	 * uids, whatever the reference multiplicity.
	 */
	protected final Map<String, Map<String, Object>> incomingMap = new HashMap<>();

	protected final Clock clock;

	protected final IPerseusFactory perseusFactory;

	protected final IImageRepository imageRepo;

	protected final IModelRepository modelRepo;

	protected final IModelObjectRepository modelObjectRepo;

	/**
	 * Allocated in addModelContent and filled by the prepare methods, so prepare must not be
	 * called before that allocation.
	 */
	protected List<IModelObject> modelObjects;

	protected IModel model;

	protected ModelDTO modelDTO;

	protected Instant currentModelUpdateInstant;

	protected MappingRegistry mappingRegistry;

	protected ObjectMapper jsonMapper;

	/**
	 * Writes maps as indented JSON; null fields are omitted through the mapper's NON_NULL
	 * inclusion.
	 */
	protected ObjectWriter propsWriter;

	protected UUID accountId;

	public AbstractModelSaveOperation(ModelSaveInput input, IMetamodelRegistry mmRegistry,
			IModelLinkChangeManager modelLinkChangemanager,
			@Qualifier("modelMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			ApplicationEventPublisher eventPublisher, Clock clock, UUID accountId,
			IPerseusFactory perseusFactory, IImageRepository imageRepo, IModelRepository modelRepo,
			IModelObjectRepository modelObjectRepo) {
		this.input = Objects.requireNonNull(input);
		this.mu = input.modelUpdate();
		this.modelLinkChangeManager = Objects.requireNonNull(modelLinkChangemanager);
		this.modelMessageSourceAccessor = msgAccessor;
		this.eventPublisher = Objects.requireNonNull(eventPublisher);

		this.jsonMapper = new ObjectMapper();
		this.jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		this.propsWriter = this.jsonMapper.writerFor(Map.class)
				.with(SerializationFeature.INDENT_OUTPUT);

		// Built from the prefix mappings sent with the update; every later metaclass and reference
		// lookup resolves through it.
		this.mappingRegistry = new MappingRegistry(mu.getMappings(), mmRegistry, msgAccessor);
		this.accountId = Objects.requireNonNull(accountId);
		this.modelDTO = Objects.requireNonNull(mu.getModelDTO());

		this.clock = Objects.requireNonNull(clock);
		this.currentModelUpdateInstant = this.clock.instant();
		this.perseusFactory = Objects.requireNonNull(perseusFactory);
		this.imageRepo = Objects.requireNonNull(imageRepo);
		this.modelRepo = Objects.requireNonNull(modelRepo);
		this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
	}

	/**
	 * An empty image list skips the repository lookup entirely.
	 */
	protected void publishImages() {
		if (!modelDTO.getImages().isEmpty()) {
			// For example, DTO hashes [a, b] with the repository already knowing [a] produce a
			// single new entity, for b.
			List<String> knownHashes = this.imageRepo.knownHashes(
					modelDTO.getId(), modelDTO.getImages().stream().map(im -> im.getHash())
							.collect(Collectors.toList()));
			List<IImage> images = modelDTO.getImages().stream()
					.filter(im -> !knownHashes.contains(im.getHash())).map(dto -> {
						IImage im = perseusFactory.newImage();
						im.setModelId(modelDTO.getId());
						im.setMimeType(dto.getMimeType());
						im.setWidth(dto.getWidth());
						im.setHeight(dto.getHeight());
						im.setHash(dto.getHash());
						im.setData(dto.getData());
						return im;
					}).toList();
			this.imageRepo.saveAll(images);
		}
	}

	protected long addModelContent() throws JsonProcessingException, SQLException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("START Insertion of contents for model " + this.modelDTO.getId());
		}

		// Pre-sizes the list as the sum of each root's size plus the proxy count; roots of size 3
		// and 2 with one proxy give 6.
		int size = this.modelDTO.getRoots().stream().map(moDto -> moDto.size())
				.reduce(0, (sum, count) -> sum + count).intValue()
				+ this.modelDTO.getProxies().size();
		this.modelObjects = new ArrayList<>(size);

		// Roots are prepared with a null parent, so their entities get no parent uid.
		for (ModelObjectDTO root : this.modelDTO.getRoots()) {
			prepare(root, null);
		}

		for (ModelProxyDTO dproxy : this.modelDTO.getProxies()) {
			prepare(dproxy);
		}

		// References only add entries to the two maps; they create no entities.
		for (ModelRefDTO dref : this.modelDTO.getReferences()) {
			prepare(dref);
		}

		// Update model entity with computed mappings
		Map<String, IMetamodelMapping> mmMappings = new LinkedHashMap<>(
				this.mappingRegistry.getKnownLocalPrefixes().size());
		// Builds one mapping row per local prefix known to the registry, keyed by the row's
		// prefix; the LinkedHashMap keeps the registry's iteration order.
		for (String localPrefix : this.mappingRegistry.getKnownLocalPrefixes()) {
			IMetamodelMapping row = perseusFactory.newMetamodelMapping(model,
					this.mappingRegistry.getDbPrefix(localPrefix),
					this.mappingRegistry.getMetamodel(localPrefix).getId());
			mmMappings.put(row.getPrefix(), row);
		}
		model.setMappings(mmMappings);
		this.modelRepo.save(model);

		// Objects with no entry in a map are left without incoming or outgoing links being set.
		for (IModelObject mo : this.modelObjects) {
			if (this.incomingMap.containsKey(mo.getUid())) {
				mo.setIncoming(this.incomingMap.get(mo.getUid()));
			}
			if (this.outgoingMap.containsKey(mo.getUid())) {
				mo.setOutgoing(this.outgoingMap.get(mo.getUid()));
			}
		}
		this.modelObjectRepo.saveAll(this.modelObjects);

		if (LOG.isDebugEnabled()) {
			LOG.debug("END   Insertion of contents for model " + modelDTO.getId());
		}

		// Runs only after the model and all its objects have been saved.
		manageLinkChanges();

		// The returned id is the one sent in the DTO, not one produced by saving.
		return this.modelDTO.getId();
	}

	/**
	 * Runs only when the update carries changesets by repository id, and then hands over the whole
	 * input rather than just those changesets.
	 */
	protected void manageLinkChanges() {
		if (this.mu.getChangesetsByRepositoryId() != null) {
			this.modelLinkChangeManager.applyLinkChanges(this.input);
		}
	}

	/**
	 * Before touching either map, fails with the localized missing.metamodel.for.ref message,
	 * formatted with the reference type, when that type's metamodel is not registered.
	 */
	protected void prepare(ModelRefDTO dref) {
		if (!this.mappingRegistry.knowsMetamodel(dref.getType())) {
			throw new IllegalArgumentException(String.format(
					modelMessageSourceAccessor.getMessage("missing.metamodel.for.ref"),
					dref.getType()));
		}

		Map<String, Object> out = outgoingMap.computeIfAbsent(dref.getSourceUid(),
				uid -> new HashMap<>());
		MReferenceDTO mref = this.mappingRegistry.getMReference(dref.getType());
		// Many-valued references append to a list, so repeats are kept; single-valued ones
		// overwrite, so the last reference of a given type from a source wins.
		if (mref.isMany()) {
			@SuppressWarnings("unchecked")
			List<String> refsOut = (List<String>) out.computeIfAbsent(dref.getType().getName(),
					rn -> new ArrayList<String>());
			refsOut.add(dref.getTargetUid());
		} else {
			out.put(dref.getType().getName(), dref.getTargetUid());
		}
		// The incoming side is always a list, because several sources may point at the same
		// target.
		Map<String, Object> in = incomingMap.computeIfAbsent(dref.getTargetUid(),
				uid -> new HashMap<>());
		@SuppressWarnings("unchecked")
		List<String> refsIn = (List<String>) in.computeIfAbsent(dref.getType().getName(),
				rn -> new ArrayList<String>());
		refsIn.add(dref.getSourceUid());
	}

	/**
	 * Works depth-first: each child is prepared, and added to modelObjects, before its parent, so
	 * parents appear after their descendants in the list.
	 */
	protected IModelObject prepare(ModelObjectDTO dmo, ModelObjectDTO dparent)
			throws JsonProcessingException, SQLException {
		IModelObject mo = perseusFactory.newModelObject();
		mo.setModelUid(this.modelDTO.getId());
		// A missing uid throws NullPointerException here.
		mo.setUid(Objects.requireNonNull(dmo.getUid()));
		mo.setName(dmo.getName());
		if (dmo.getLinks() != null) {
			// Uses a fresh mapper, so the NON_NULL setting of jsonMapper does not apply to the
			// links tree.
			mo.setLinks((ObjectNode) new ObjectMapper().valueToTree(dmo.getLinks()));
		}
		// The metaclass is resolved through the update's prefix mappings.
		mo.setMetaclassUid(this.mappingRegistry.getMetaclass(dmo.getMetaclass()).getUid());
		if (dparent != null) {
			mo.setParentUid(dparent.getUid());
		}
		mo.setJsonProps(dmo.getProps());
		mo.setIconHash(dmo.getIconHash());

		for (Map.Entry<RefName, List<ModelObjectDTO>> containment : dmo.getContains().entrySet()) {
			for (ModelObjectDTO childDTO : containment.getValue()) {
				prepare(childDTO, dmo);

				RefName cont = containment.getKey();
				// A containment is recorded like a reference from parent to child: the parent
				// gains an outgoing entry and the child an incoming entry, both under the
				// containment name.
				if (!this.mappingRegistry.knowsMetamodel(cont)) {
					throw new IllegalArgumentException(String.format(
							modelMessageSourceAccessor.getMessage("missing.metamodel.for.ref"),
							cont));
				}

				Map<String, Object> out = outgoingMap.computeIfAbsent(dmo.getUid(),
						uid -> new HashMap<>());
				MReferenceDTO mref = this.mappingRegistry.getMReference(cont);
				if (mref.isMany()) {
					@SuppressWarnings("unchecked")
					List<String> refsOut = (List<String>) out.computeIfAbsent(cont.getName(),
							refName -> new ArrayList<String>(containment.getValue().size()));
					refsOut.add(childDTO.getUid());
				} else {
					out.put(cont.getName(), childDTO.getUid());
				}

				Map<String, Object> in = incomingMap.computeIfAbsent(childDTO.getUid(),
						uid -> new HashMap<>());
				@SuppressWarnings("unchecked")
				List<String> refsIn = (List<String>) in.computeIfAbsent(cont.getName(),
						refName -> new ArrayList<String>());
				refsIn.add(dmo.getUid());
			}
		}

		this.modelObjects.add(mo);

		return mo;
	}

	/**
	 * Proxies require a target model URI and carry no props, links, parent or containments; they
	 * only join modelObjects, and the two maps get no entries from them.
	 */
	protected IModelObject prepare(ModelProxyDTO dproxy) {
		IModelObject proxy = perseusFactory.newModelObject();
		proxy.setName(dproxy.getName());
		proxy.setModelUid(this.modelDTO.getId());
		proxy.setMetaclassUid(this.mappingRegistry.getMetaclass(dproxy.getMetaclass()).getUid());
		proxy.setUid(Objects.requireNonNull(dproxy.getUid()));
		proxy.setIconHash(dproxy.getIconHash());
		proxy.setTargetModelUri(Objects.requireNonNull(dproxy.getModelUri()));
		this.modelObjects.add(proxy);
		return proxy;
	}

}
