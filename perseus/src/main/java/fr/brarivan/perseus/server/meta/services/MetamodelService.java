/*
 * Registers client-supplied metamodel descriptions as persisted entities and answers queries about
 * which metamodels, by content hash, are already stored. Each call to register builds a new
 * RegistrationOperation and runs it inside one transaction. The operation saves metamodels first,
 * then their classifiers and enum literals. It then builds structural features in memory, resolves
 * super-classes, feature types and opposites through per-request lookup maps, and saves the
 * resolved features last. After that it publishes a MetamodelsRegisteredEvent. Any exception rolls
 * the transaction back and is turned into a Failure result; the read methods combine the in-memory
 * registry with the repository.
 */
package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.digest.MetamodelDigest;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MDataTypeDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.MetaRegistrationDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelInfo;
import fr.brarivan.perseus.server.meta.MetamodelsRegisteredEvent;
import fr.brarivan.perseus.server.meta.entities.IMAttribute;
import fr.brarivan.perseus.server.meta.entities.IMClassifier;
import fr.brarivan.perseus.server.meta.entities.IMDataType;
import fr.brarivan.perseus.server.meta.entities.IMEnum;
import fr.brarivan.perseus.server.meta.entities.IMEnumLiteral;
import fr.brarivan.perseus.server.meta.entities.IMReference;
import fr.brarivan.perseus.server.meta.entities.IMStructuralFeature;
import fr.brarivan.perseus.server.meta.entities.IMetaFactory;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.entities.IMetamodel;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;
import fr.brarivan.perseus.server.meta.repositories.IMEnumLiteralRepository;
import fr.brarivan.perseus.server.meta.repositories.IMStructuralFeatureRepository;
import fr.brarivan.perseus.server.meta.repositories.IMetamodelRepository;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelService;
import fr.brarivan.perseus.server.meta.util.MetaEntityToDTO;

import java.security.Principal;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Implementation of {@link IMetamodelService}.
 * 
 * @see IMetamodelService
 */
@Service
public class MetamodelService implements IMetamodelService {
	/**
	 * Error raised when several clients concurrently try to register identical metamodels.
	 */
	public static final String ERROR_CONCURRENT_MM_CREATION_MSG = "ERR_CONCURRENT_MM";

	private static final Logger LOG = LoggerFactory.getLogger(MetamodelService.class);

	/**
	 * clock is only handed to the MetamodelsRegisteredEvent, while microSecondClock supplies the
	 * createdOn instant of the metamodels.
	 */
	private final Clock clock;
	private final Clock microSecondClock;
	private final MessageSourceAccessor msgAccessor;
	private final IMetamodelRepository metamodelRepo;
	private final IMClassifierRepository classifierRepo;
	private final IMStructuralFeatureRepository structuralFeatureRepo;
	private final IMEnumLiteralRepository enumLiteralRepo;
	/**
	 * The registry is consulted for metamodels stored by earlier requests: to check that they
	 * exist, to read their classifiers as DTOs, and to answer hash queries.
	 */
	private final IMetamodelRegistry metamodelRegistry;
	/**
	 * A new TransactionTemplate is built on this manager for each register call, so one request
	 * commits or rolls back as a whole.
	 */
	private final PlatformTransactionManager transactionManager;
	private final ApplicationEventPublisher eventPublisher;
	private final MetaEntityToDTO entityToDTO;
	private final IMetaFactory perseusFactory;

	/**
	 * Constructor.
	 * 
	 * @param clock
	 *            Clock to measure elapsed time.
	 * @param microSecondClock
	 *            Clock to measure elapsed time with microseconds precision.
	 * @param msgAccessor
	 *            Accessor used to get translated messages.
	 * @param metamodelRepo
	 *            Repository of meta models.
	 * @param classifierRepo
	 *            Repository of meta classifiers.
	 * @param structuralFeatureRepo
	 *            Repository of structural features.
	 * @param enumLiteralRepo
	 *            Repository of enumeration literals.
	 * @param metamodelRegistry
	 *            The {@link IMetamodelRegistry} to use to register metamodels.
	 * @param transactionManager
	 *            The {@link PlatformTransactionManager} to use to execute transactional operations.
	 * @param eventPublisher
	 *            to trigger events
	 * @param entityToDTO
	 *            to convert entities to DTO
	 * @param perseusFactory
	 *            to create entities
	 */
	public MetamodelService(Clock clock, @Qualifier("microSecondClock") Clock microSecondClock,
			@Qualifier("metaMessageSourceAccessor") MessageSourceAccessor msgAccessor, IMetamodelRepository metamodelRepo,
			IMClassifierRepository classifierRepo, IMStructuralFeatureRepository structuralFeatureRepo,
			IMEnumLiteralRepository enumLiteralRepo, IMetamodelRegistry metamodelRegistry,
			PlatformTransactionManager transactionManager, ApplicationEventPublisher eventPublisher, MetaEntityToDTO entityToDTO,
			IMetaFactory perseusFactory) {
		this.clock = Objects.requireNonNull(clock);
		this.microSecondClock = Objects.requireNonNull(microSecondClock);
		this.msgAccessor = Objects.requireNonNull(msgAccessor);
		this.metamodelRepo = Objects.requireNonNull(metamodelRepo);
		this.classifierRepo = Objects.requireNonNull(classifierRepo);
		this.structuralFeatureRepo = Objects.requireNonNull(structuralFeatureRepo);
		this.enumLiteralRepo = Objects.requireNonNull(enumLiteralRepo);
		this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
		this.transactionManager = Objects.requireNonNull(transactionManager);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
		this.perseusFactory = Objects.requireNonNull(perseusFactory);
	}

	/**
	 * inner helper class that wraps a single meta-model registration.
	 */
	private final class RegistrationOperation {
		/**
		 * Holds the state of one registration request; register creates a fresh instance per call,
		 * so none of these maps carry over between requests. The id only appears in log lines.
		 * Later phases of run read the maps filled by earlier ones.
		 */
		private final UUID id;
		private final MetaRegistrationDTO registration;
		private final MessageSourceAccessor msgAccessor;
		private final IMetamodelRepository metamodelRepo;
		private final IMClassifierRepository classifierRepo;
		private final IMEnumLiteralRepository enumLiteralRepo;
		private final IMStructuralFeatureRepository structuralFeatureRepo;
		private final IMetamodelRegistry metamodelRegistry;
		/**
		 * Keyed by the nsURI of each metamodel created in this request, in request order; that
		 * order fixes the returned set and the event content.
		 */
		private final Map<String, IMetamodel> metamodelsByLocalNsURI = new LinkedHashMap<>();
		/**
		 * Cache from prefix plus classifier name to classifier. createClassifiers seeds it with
		 * this request's classifiers under their local prefix, and computeIfAbsent adds ones read
		 * from the repository.
		 */
		private final Map<PName, IMClassifier> classifiersByPName = new LinkedHashMap<>();
		/**
		 * Inverse of the request mappings, nsURI to prefix; used to name local classifiers and to
		 * reject two prefixes sharing one nsURI.
		 */
		private final Map<String, String> localPrefixes = new LinkedHashMap<>();
		/**
		 * Hashes already confirmed in the repository, so checkMetamodelExists queries each stored
		 * metamodel at most once per request.
		 */
		private final List<String> checkedMetamodelHashes = new ArrayList<>();
		/**
		 * Metaclass getId to feature name to feature; the features stay unsaved here until the end
		 * of run, after their types and opposites are set.
		 */
		private final Map<Long, Map<String, IMStructuralFeature>> structuralFeaturesForMetaclassUid = new HashMap<>();
		/**
		 * Metamodel uid to classifier name to saved classifier; only metamodels created in this
		 * request get an entry.
		 */
		private final Map<Long, Map<String, IMClassifier>> classifiersByMetamodelUid = new HashMap<>();
		private final ApplicationEventPublisher eventPublisher;
		/**
		 * Literals of every enum in the request, saved together by one saveAll after all
		 * classifiers exist.
		 */
		private final List<IMEnumLiteral> allEnumLiterals = new ArrayList<>(1024);
		/**
		 * Metaclasses whose super-class list changed during linking, resaved once; the set keeps a
		 * metaclass that gains several super-classes from being listed twice.
		 */
		private final Set<IMetaclass> metaclassesToUpdate = new LinkedHashSet<>();
		private final Clock clock;
		private final Clock microSecondClock;

		private RegistrationOperation(
				final UUID id, final MetaRegistrationDTO registration,
				final MessageSourceAccessor msgAccessor,
				final IMetamodelRepository metamodelRepo,
				final IMClassifierRepository classifierRepo,
				final IMetamodelRegistry metamodelRegistry,
				final IMStructuralFeatureRepository structuralFeatureRepo,
				final IMEnumLiteralRepository enumLiteralRepo,
				final ApplicationEventPublisher eventPublisher, final Clock clock, final Clock microSecondClock) {
			this.id = Objects.requireNonNull(id);
			this.metamodelRepo = Objects.requireNonNull(metamodelRepo);
			this.classifierRepo = Objects.requireNonNull(classifierRepo);
			this.structuralFeatureRepo = Objects.requireNonNull(structuralFeatureRepo);
			this.enumLiteralRepo = Objects.requireNonNull(enumLiteralRepo);
			this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
			this.msgAccessor = Objects.requireNonNull(msgAccessor);
			this.registration = Objects.requireNonNull(registration);
			this.eventPublisher = Objects.requireNonNull(eventPublisher);
			this.clock = Objects.requireNonNull(clock);
			this.microSecondClock = Objects.requireNonNull(microSecondClock);
		}

		private Set<String> run() {
			// Read once so every metamodel created by this request carries the same createdOn
			// instant.
			final Instant now = microSecondClock.instant();

			@SuppressWarnings("unused")
			final IPayload payload = null;

			// Keep track of prefixes (any edition is forbidden)
			registration.getMappings().entrySet().stream().forEach(mappingEntry -> {
				// A mapping without nsURI cannot be tied to a metamodel, so the whole request is
				// rejected before anything is saved.
				if (mappingEntry.getValue().getNsURI() == null) {
					throw new IllegalArgumentException("Missing mandatory NsURI for prefix " + mappingEntry.getKey());
				}
				// put returns the prefix previously stored for that nsURI. For example, mappings
				// {a -> U1, b -> U1} store U1 -> a, then return "a" for b and throw.
				if (localPrefixes.put(mappingEntry.getValue().getNsURI(), mappingEntry.getKey()) != null) {
					throw new IllegalArgumentException("Duplicate NsURI " + mappingEntry.getValue().getNsURI());
				}
			});
			// Initialize hash digester
			final MetamodelDigest md = new MetamodelDigest(
					registration.getMappings().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getNsURI())));

			// Create hashes and instances, store them
			for (final MetamodelDTO mmDTO : registration.getMetamodels()) {
				// The factory is the enclosing service's field, reached through the outer
				// instance.
				IMetamodel mm = perseusFactory.newMetamodel();
				mm.setName(mmDTO.getName());
				mm.setNsPrefix(mmDTO.getNsPrefix());
				mm.setNsUri(mmDTO.getUri());
				mm.setCreatedOn(now);

				// init resets the digester so each hash covers only the current metamodel DTO,
				// visited through accept.
				md.init();
				mmDTO.accept(md);
				final String hash = md.getHash();
				// A stored hash means identical content was already registered, possibly by a
				// concurrent request. The exception aborts the transaction, and register returns
				// the message code as a Failure.
				if (metamodelRepo.existsByHash(hash)) {
					throw new ConcurrentModificationException(ERROR_CONCURRENT_MM_CREATION_MSG);
				}
				mm.setHash(hash);
				// Starts empty. The link phases fill it with the prefix to nsURI pairs this
				// metamodel refers to, and the saveAll further down persists them.
				mm.setMappings(new LinkedHashMap<>()); // may get large!
				// The saved instance is kept because its uid is needed to attach classifiers and
				// to key classifiersByMetamodelUid.
				mm = metamodelRepo.save(mm);
				metamodelsByLocalNsURI.put(mm.getNsUri(), mm);

				// Create meta-classifiers and fill map
				createClassifiers(mmDTO, mm);
				// Do not yet create structural features...
			}
			// Next we must save enumLiterals separately since they are kept apart from the EClassifier object.
			enumLiteralRepo.saveAll(allEnumLiterals);

			// Create the structural features of the meta-classes
			for (final MetamodelDTO mmDTO : registration.getMetamodels()) {
				// Second pass: every classifier of every metamodel in the request now exists and
				// has a uid, so the metaclass features can be attached to them.
				final IMetamodel mm = metamodelsByLocalNsURI.get(mmDTO.getUri());
				for (final Entry<String, AbstractMClassifierDTO> entry : mmDTO.getClassifiers().entrySet()) {
					final AbstractMClassifierDTO classifierDto = entry.getValue();
					if (classifierDto instanceof MetaclassDTO) {
						final MetaclassDTO dto = (MetaclassDTO) classifierDto;
						// The metamodel has an entry here whenever createClassifiers stored at
						// least one classifier for it during this run.
						if (classifiersByMetamodelUid.containsKey(mm.getUid())) {
							final IMetaclass mc = (IMetaclass) classifiersByMetamodelUid.get(mm.getUid()).get(entry.getKey());
							// Create structural features
							createStructuralFeatures(dto, mc);
						} else {
							// Prerequisite: metamodel must already be stored.
							if (metamodelRegistry.getMetamodelByID(mm.getUid()).isPresent()) {
								// model is already recorded. This is OK.
								// Do nothing.
							} else {
								// Reached when the metamodel's uid has no classifiers built in
								// this run and the registry does not know it either.
								throw new IllegalArgumentException(String.format("Meta-model with ID %d is missing", mm.getUid()));
							}
						}
					}
				}
			}

			// Register links from all the meta-models.
			for (final MetamodelDTO mmDTO : registration.getMetamodels()) {
				// Links run only after all metamodels, classifiers and features exist, because a
				// super-class or type may live in any metamodel of the request.
				registerLinks(mmDTO);
			}
			// Resaved so the mappings and super-class lists filled by registerLinks are persisted.
			metamodelRepo.saveAll(metamodelsByLocalNsURI.values());
			classifierRepo.saveAll(metaclassesToUpdate);

			// then register opposites (references can only be resolved once all
			// the referenced meta-models are recorded or created).
			for (final MetamodelDTO mmDTO : registration.getMetamodels()) {
				// Opposites need both ends' features in structuralFeaturesForMetaclassUid, so they
				// are resolved only after every type link has been checked.
				registerLinkOpposites(mmDTO);
			}

			if (LOG.isDebugEnabled()) {
				metamodelsByLocalNsURI.values().stream().forEach(metamodel -> LOG.debug(String.format(
						"About to store meta-model with prefix '%s' with hash '%s' (nsURI = '%s')",
						metamodel.getNsPrefix(), metamodel.getHash(), metamodel.getNsUri())));
			}

			// In the end! Do save!
			final List<IMStructuralFeature> allStructuralFeatures = structuralFeaturesForMetaclassUid.values().stream()
					.flatMap(v -> v.values().stream()).toList();
			// Features are saved last and in one batch, once their types and opposites are set.
			structuralFeatureRepo.saveAll(allStructuralFeatures);

			// The event lists the nsURI and hash of each created metamodel and is published while
			// the transaction is still open.
			eventPublisher.publishEvent(new MetamodelsRegisteredEvent(this,
					metamodelsByLocalNsURI.values().stream().map(metamodel -> (new MetamodelInfo(metamodel.getNsUri(), metamodel.getHash())))
							.toList(), clock));

			// Uses the authenticated principal's name, or "system" when no authentication is in
			// the security context.
			if (LOG.isInfoEnabled()) {
				LOG.info(
						String.format("%s - Request '%s' successfully stored %d meta-models.",
								Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication()).map(Principal::getName).orElse("system"),
								id, metamodelsByLocalNsURI.size()));
			}
			// Returns the nsURIs of the created metamodels in request order; register wraps this
			// set in a Success.
			return metamodelsByLocalNsURI.keySet();
		}

		/**
		 * Resolves the super-classes of each metaclass in one metamodel DTO, then delegates type
		 * checks of its features. A super-class's prefix is looked up in the request mappings. If
		 * the nsURI belongs to a metamodel of this request, that instance is used; otherwise the
		 * mapping's hash must locate a stored metamodel.
		 */
		private void registerLinks(final MetamodelDTO mmDTO) {
			final IMetamodel mm = metamodelsByLocalNsURI.get(mmDTO.getUri());
			final String mmPrefix = localPrefixes.get(mmDTO.getUri());

			for (final Entry<String, AbstractMClassifierDTO> entry : mmDTO.getClassifiers().entrySet()) {
				final AbstractMClassifierDTO classifierDto = entry.getValue();
				final String mcName = entry.getKey();
				if (classifierDto instanceof MetaclassDTO) {
					final MetaclassDTO classDto = (MetaclassDTO) classifierDto;
					final IMetaclass mc = (IMetaclass) classifiersByMetamodelUid.get(mm.getUid()).get(entry.getKey());
					// Register super-classes. Must be registered AFTER all
					// meta-classes are created in current DTO.
					for (final PName superClassQName : classDto.getSuperClasses()) {
						final MetamodelInfo mmInfo = registration.getMappings().get(superClassQName.getPrefix());
						final IMetamodel superMm;
						// For example, super-class lib.Base with mapping lib -> (U2, h2): if U2 is
						// created in this request it is used directly, otherwise h2 is looked up
						// in the repository.
						if (metamodelsByLocalNsURI.containsKey(mmInfo.getNsURI())) {
							superMm = metamodelsByLocalNsURI.get(mmInfo.getNsURI());
						} else {
							if (mmInfo.getHash() == null) {
								throw new IllegalArgumentException("Missing hash for meta-model " + mmInfo.getNsURI());
							}
							superMm = findMetamodelByHash(mmInfo.getHash());
						}
						Objects.requireNonNull(superMm);
						// Metamodels of this request are checked against their freshly built
						// classifiers; stored ones are checked against their DTO from the
						// registry.
						if (classifiersByMetamodelUid.containsKey(superMm.getUid())) {
							final IMetaclass superClass = (IMetaclass) classifiersByMetamodelUid.get(superMm.getUid()).get(superClassQName.getName());
							if (superClass == null) {
								throw new IllegalArgumentException(
										msgAccessor.getMessage("missing.super.metaclass", new Object[] { superClassQName, entry.getKey() }));
							}
							// putIfAbsent keeps the first nsURI recorded for a prefix; later
							// references through the same prefix leave it unchanged.
							mm.getMappings().putIfAbsent(superClassQName.getPrefix(), superMm.getNsUri());
							// Guards metaclasses whose super-class list is null before appending.
							if (mc.getSuperClasses() == null) {
								mc.setSuperClasses(new ArrayList<>());
							}
							mc.getSuperClasses().add(superClassQName);
							metaclassesToUpdate.add(mc);
						} else {
							// The stored metamodel's DTO is taken from the registry by uid, and
							// its classifier map is searched by the super-class's simple name.
							final MetamodelDTO superMetamodelDTO = metamodelRegistry.getMetamodelByID(superMm.getUid()).get();
							final AbstractMClassifierDTO mClassifierDTO = superMetamodelDTO.getClassifiers().get(superClassQName.getName());
							if (mClassifierDTO == null) {
								throw new IllegalArgumentException(
										msgAccessor.getMessage("missing.super.metaclass", new Object[] { superClassQName, entry.getKey() }));
							}
							mm.getMappings().putIfAbsent(superClassQName.getPrefix(), superMm.getNsUri());
							if (mc.getSuperClasses() == null) {
								mc.setSuperClasses(new ArrayList<>());
							}
							mc.getSuperClasses().add(superClassQName);
							metaclassesToUpdate.add(mc);
						}
					}
					// Register features
					registerStructuralFeatureLinks(mmPrefix, mcName, classDto, mc, mm);
				}
			}
		}

		private void registerLinkOpposites(final MetamodelDTO mmDTO) {
			final IMetamodel mm = metamodelsByLocalNsURI.get(mmDTO.getUri());
			final String mmPrefix = localPrefixes.get(mmDTO.getUri());
			for (final Entry<String, AbstractMClassifierDTO> entry : mmDTO.getClassifiers().entrySet()) {
				final AbstractMClassifierDTO classifierDto = entry.getValue();
				if (classifierDto instanceof MetaclassDTO) {
					final MetaclassDTO classDto = (MetaclassDTO) classifierDto;
					final IMetaclass mc = (IMetaclass) classifiersByMetamodelUid.get(mm.getUid()).get(entry.getKey());
					registerReferenceOpposites(mmPrefix, classDto, mc, mm);
				}
			}
		}

		/**
		 * Checks and sets the type of each feature of one metaclass. Attributes must resolve to an
		 * IMDataType and references to an IMetaclass, otherwise the request fails with a
		 * translated message naming prefix.metaclass.feature.
		 */
		private void registerStructuralFeatureLinks(final String mmPrefix, final String mcName, final MetaclassDTO classDto, final IMetaclass mc,
				final IMetamodel mm) {
			for (final Entry<String, AbstractMStructuralFeatureDTO> sfEntry : classDto.getStructuralFeatures().entrySet()) {
				final String sfName = sfEntry.getKey();
				final AbstractMStructuralFeatureDTO sfDto = sfEntry.getValue();
				final IMStructuralFeature sf = structuralFeaturesForMetaclassUid.get(mc.getId()).get(sfName);
				if (sfDto instanceof MAttributeDTO) {
					final MAttributeDTO attDto = (MAttributeDTO) sfDto;
					final IMAttribute att = (IMAttribute) sf;
					final PName type = attDto.getType();
					// A type with a local prefix hits the seeded cache. Any other type is looked
					// up by name and the mapped metamodel's hash. A failed lookup throws, so
					// nothing is cached for it.
					final IMClassifier target = classifiersByPName.computeIfAbsent(type, this::findClassifierByPNameAsDatatype);
					if (target instanceof IMDataType) {
						// Records the type's prefix in this metamodel's mappings so the stored
						// PName can be resolved later.
						mm.getMappings().putIfAbsent(type.getPrefix(), registration.getMappings().get(type.getPrefix()).getNsURI());
						att.setType(type);
					} else {
						throw new IllegalArgumentException(
								msgAccessor.getMessage("wrong.att.type", new Object[] { type, mmPrefix + "." + mcName + "." + sfName }));
					}
				} else { // sfDto is a MReferenceDTO
					final MReferenceDTO refDto = (MReferenceDTO) sfDto;
					final IMReference ref = (IMReference) sf;
					final PName type = refDto.getType();
					// Same resolution as for attributes, but the message used on a failed lookup
					// names a metaclass.
					final IMClassifier target = classifiersByPName.computeIfAbsent(type, this::findClassifierByPNameAsMetaclass);
					if (target instanceof IMetaclass) {
						mm.getMappings().putIfAbsent(type.getPrefix(), registration.getMappings().get(type.getPrefix()).getNsURI());
						ref.setType(type);
					} else {
						throw new IllegalArgumentException(
								msgAccessor.getMessage("wrong.ref.type", new Object[] { type, mmPrefix + "." + mcName + "." + sfName }));
					}
				}
			}
		}

		/**
		 * Sets the opposite of each reference that declares one. The opposite's metaclass must
		 * resolve to an IMetaclass, and it must own a reference of that name among the features
		 * built in this request.
		 */
		private void registerReferenceOpposites(final String mmPrefix, final MetaclassDTO classDto, final IMetaclass mc, final IMetamodel mm) {
			for (final Entry<String, AbstractMStructuralFeatureDTO> sfEntry : classDto.getStructuralFeatures().entrySet()) {
				final String sfName = sfEntry.getKey();
				final AbstractMStructuralFeatureDTO sfDto = sfEntry.getValue();
				final IMStructuralFeature sf = structuralFeaturesForMetaclassUid.get(mc.getId()).get(sfName);
				if (sfDto instanceof MReferenceDTO) {
					final MReferenceDTO refDto = (MReferenceDTO) sfDto;
					final IMReference ref = (IMReference) sf;
					final PName type = refDto.getType();
					final RefName opposite = refDto.getOpposite();
					if (opposite != null) {
						final PName targetPName = opposite.getClassifierPName();
						final IMClassifier target = classifiersByPName.computeIfAbsent(targetPName, this::findClassifierByPNameAsMetaclass);
						if (target instanceof IMetaclass) {
							// getOrDefault turns a target metaclass with no features in this
							// request into an empty map, so the lookup yields null and the request
							// fails.
							final IMStructuralFeature targetSF = structuralFeaturesForMetaclassUid.getOrDefault(target.getId(), Map.of()).get(opposite.getName());
							if (targetSF instanceof IMReference) {
								mm.getMappings().putIfAbsent(opposite.getPrefix(), registration.getMappings().get(opposite.getPrefix()).getNsURI());
								ref.setOpposite(opposite);
							} else {
								throw new IllegalArgumentException(
										msgAccessor.getMessage("wrong.opposite.ref", new Object[] { RefName.of(mmPrefix, mc.getName(), sfName), opposite }));
							}
						} else {
							throw new IllegalArgumentException(
									msgAccessor.getMessage("wrong.ref.type", new Object[] { type, mmPrefix + "." + mc.getName() + "." + sfName }));
						}
					}
				}
			}
		}

		/**
		 * Builds and saves one classifier per DTO entry and indexes it under both the metamodel
		 * uid and the local prefix plus name. A DTO of any other kind aborts the request.
		 */
		private void createClassifiers(final MetamodelDTO mmDTO, final IMetamodel mm) {
			for (final Entry<String, AbstractMClassifierDTO> entry : mmDTO.getClassifiers().entrySet()) {
				final IMClassifier mc; // registered & persisted
				final AbstractMClassifierDTO mcDTO = entry.getValue();
				final String mcName = entry.getKey();
				if (mcDTO instanceof MetaclassDTO) {
					mc = createMetaclass(mm, (MetaclassDTO) mcDTO, mcName);
				} else if (mcDTO instanceof MEnumDTO) {
					final MEnumDTO dto = (MEnumDTO) mcDTO;
					final IMEnum me = perseusFactory.newMEnum();
					me.setName(mcName);
					me.setDescription(dto.getDescription());
					me.setSerializable(dto.isSerializable());
					me.setMetamodelUid(mm.getUid());
					// The enum is saved before its literals so that each literal can carry the
					// enum's uid.
					mc = classifierRepo.save(me);

					for (final MEnumLiteralDTO litDto : dto.getLiterals()) {
						final IMEnumLiteral lit = perseusFactory.newMEnumLiteral();
						// Literals are only collected here; run saves them all at once after every
						// metamodel is processed.
						lit.setMenumUid(mc.getUid());
						lit.setValue(litDto.getValue());
						lit.setLiteral(litDto.getLiteral());
						allEnumLiterals.add(lit);
					}
				} else if (mcDTO instanceof MDataTypeDTO) { // Keep at end. In EMF Ecore.ecore, EEnum extends EDataType, sadly
					final MDataTypeDTO dataTypeDto = (MDataTypeDTO) mcDTO;
					final IMDataType dt = perseusFactory.newMDataType();
					dt.setName(mcName);
					dt.setDescription(dataTypeDto.getDescription());
					dt.setSerializable(dataTypeDto.isSerializable());
					dt.setMetamodelUid(mm.getUid());
					mc = classifierRepo.save(dt);
				} else {
					throw new IllegalArgumentException(String.format(msgAccessor.getMessage("illegal.classifier", new Object[] { mcName })));
				}

				// Both indexes are filled for every kind of classifier, so later phases find enums
				// and data types as well as metaclasses.
				classifiersByMetamodelUid.computeIfAbsent(mm.getUid(), x -> new HashMap<>()).put(mcName, mc);
				// For example, classifier Book in a metamodel whose nsURI maps to prefix lib is
				// cached as lib.Book.
				classifiersByPName.put(PName.of(localPrefixes.get(mmDTO.getUri()), mcName), mc);
			}
		}

		/**
		 * The super-class list starts empty so registerLinks can append to it; the saved instance
		 * is returned with its uid.
		 */
		private IMetaclass createMetaclass(final IMetamodel mm, final MetaclassDTO dto, final String mcName) {
			final IMetaclass mc = perseusFactory.newMetaclass();
			mc.setName(mcName);
			mc.setDescription(dto.getDescription());
			mc.setAbstract(dto.isAbstract());
			mc.setInterface(dto.isInterface());
			mc.setMetamodelUid(mm.getUid());
			mc.setSuperClasses(new ArrayList<>());
			return classifierRepo.save(mc);
		}

		/**
		 * Copies the multiplicity and flag settings of each feature into a new unsaved entity.
		 * Types and opposites are left unset until the link phases, because their targets may not
		 * exist yet.
		 */
		private void createStructuralFeatures(final MetaclassDTO dto, final IMetaclass mc) {
			for (final Entry<String, AbstractMStructuralFeatureDTO> entry : dto.getStructuralFeatures().entrySet()) {
				final String name = entry.getKey();
				final AbstractMStructuralFeatureDTO sfDto = entry.getValue();
				if (sfDto instanceof MAttributeDTO) {
					final MAttributeDTO attDTO = (MAttributeDTO) sfDto;
					final IMAttribute att = perseusFactory.newMAttribute();
					att.setName(name);
					att.setMetaclassUid(mc.getUid());
					att.setDerived(sfDto.isDerived());
					att.setDescription(sfDto.getDescription());
					att.setMany(sfDto.isMany());
					att.setOrdered(sfDto.isOrdered());
					att.setRequired(sfDto.isRequired());
					att.setUnique(sfDto.isUnique());
					att.setLowerBound(sfDto.getLowerBound());
					att.setUpperBound(sfDto.getUpperBound());
					// Keyed by getId of the metaclass, which the link phases use for lookups.
					structuralFeaturesForMetaclassUid.computeIfAbsent(mc.getId(), metaClass -> new HashMap<>()).put(name, att);
				} else if (sfDto instanceof MReferenceDTO) {
					final MReferenceDTO refDto = (MReferenceDTO) sfDto;
					final IMReference ref = perseusFactory.newMReference();
					ref.setName(name);
					ref.setMetaclassUid(mc.getUid());
					ref.setContainer(refDto.isContainer());
					ref.setContainment(refDto.isContainment());
					ref.setDerived(sfDto.isDerived());
					ref.setDescription(sfDto.getDescription());
					ref.setMany(sfDto.isMany());
					ref.setOrdered(sfDto.isOrdered());
					ref.setRequired(sfDto.isRequired());
					ref.setUnique(sfDto.isUnique());
					ref.setLowerBound(sfDto.getLowerBound());
					ref.setUpperBound(sfDto.getUpperBound());
					structuralFeaturesForMetaclassUid.computeIfAbsent(mc.getId(), metaClass -> new HashMap<>()).put(name, ref);
				} else {
					throw new IllegalArgumentException(String.format(msgAccessor.getMessage("illegal.sf", new Object[] { name })));
				}
			}
		}

		/**
		 * Confirms that a referenced metamodel exists either in this request or in the repository.
		 * For example, an nsURI created in this request passes at once. Otherwise a null hash
		 * fails, a hash already in checkedMetamodelHashes passes, and any other hash costs one
		 * existsByHash query and is remembered if found.
		 */
		private void checkMetamodelExists(final MetamodelInfo mmInfo) {
			// First check if MM is registered during the same session as current registration.
			if (!metamodelsByLocalNsURI.keySet().contains(mmInfo.getNsURI())) {
				if (mmInfo.getHash() == null) {
					throw new IllegalStateException(msgAccessor.getMessage("missing.mm", new Object[] { mmInfo }));
				}
				// Not found. Do we have already cached it?
				if (!checkedMetamodelHashes.contains(mmInfo.getHash())) {
					// No! Look in DB.
					if (!metamodelRepo.existsByHash(mmInfo.getHash())) {
						// Nope!
						throw new IllegalStateException(msgAccessor.getMessage("missing.mm", new Object[] { mmInfo }));
					}
					checkedMetamodelHashes.add(mmInfo.getHash());
				}
			}
		}

		/**
		 * Resolves a classifier of a stored metamodel by simple name and the mapping's hash. A
		 * missing metamodel or classifier throws, and callers' computeIfAbsent then caches
		 * nothing.
		 */
		private IMClassifier findClassifierByPNameAsDatatype(final PName pName) {
			final MetamodelInfo mmInfo = registration.getMappings().get(pName.getPrefix());
			checkMetamodelExists(mmInfo);
			return classifierRepo.findByNameAndHash(pName.getName(), mmInfo.getHash())
					.orElseThrow(() -> new IllegalStateException(msgAccessor.getMessage("missing.datatype", new Object[] { pName })));
		}

		/**
		 * Same lookup as the data type variant; only the error message differs.
		 */
		private IMClassifier findClassifierByPNameAsMetaclass(final PName pName) {
			final MetamodelInfo mmInfo = registration.getMappings().get(pName.getPrefix());
			checkMetamodelExists(mmInfo);
			return classifierRepo.findByNameAndHash(pName.getName(), mmInfo.getHash())
					.orElseThrow(() -> new IllegalStateException(msgAccessor.getMessage("missing.metaclass", new Object[] { pName })));
		}

		/**
		 * Loads a stored metamodel by content hash, throwing when none matches.
		 */
		private IMetamodel findMetamodelByHash(final String hash) {
			return metamodelRepo.findByHash(hash).orElseThrow(() -> new IllegalStateException(msgAccessor.getMessage("missing.mm", new Object[] { hash })));
		}

	}

	/**
	 * synchronized makes register calls on this bean run one at a time in this JVM, alongside the
	 * hash check in run.
	 */
	@Override
	public synchronized IResult<Set<String>> register(final UUID id, final MetaRegistrationDTO registration) {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to register metamodels has %d metamodels to register.",
					Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication()).map(Principal::getName).orElse("system"), id,
					registration.getMetamodels().size()));
		}
		// Encapsulate it all within a transaction.
		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
		IResult<Set<String>> result;
		try {
			// TransactionTemplate rolls back when the callback throws a runtime exception. In that
			// case nothing from the request is kept and the catch below builds a Failure.
			result = new Success<>(transactionTemplate.execute(status -> new RegistrationOperation(id, registration, msgAccessor, metamodelRepo,
					classifierRepo, metamodelRegistry, structuralFeatureRepo, enumLiteralRepo, eventPublisher, clock, microSecondClock).run()));
		} catch (Exception e) {
			// Falls back to the exception's class name when it carries no message, so a Failure
			// always has text.
			String localizedMessage = e.getLocalizedMessage();
			if (localizedMessage == null) {
				localizedMessage = e.getClass().getName();
			}
			LOG.error(localizedMessage, e);
			result = new Failure<>(localizedMessage);
		}
		return result;
	}

	@Override
	public List<MetamodelDTO> getRegisteredMetamodels() {
		// Loads every stored metamodel and converts each entity to a DTO.
		return metamodelRepo.findAll().stream().map(entityToDTO::convert).toList();
	}

	@Override
	public boolean isHashRegistered(final String hash) {
		// The in-memory registry is asked first, and the repository only when the registry does
		// not know the hash.
		boolean isRegistered = metamodelRegistry.isHashInRegistry(hash);
		if (!isRegistered) {
			isRegistered = metamodelRepo.existsByHash(hash);
		}
		return isRegistered;
	}

	@Override
	public Iterable<String> nonRegisteredAmong(final Iterable<String> hashes) {
		// Fetch all registered hashes once instead of querying for each hash.
		final Set<String> registeredHashes = metamodelRepo.getAllRegisteredHashes();
		// Keeps the caller's order and drops duplicates. For example, [h1, h2, h1] with h2 stored
		// yields [h1].
		final Set<String> result = new LinkedHashSet<>();
		hashes.forEach(hash -> {
			if (!registeredHashes.contains(hash)) {
				result.add(hash);
			}
		});
		return result;
	}

	/**
	 * Runs in a read-only transaction and answers from the registry alone.
	 */
	@Override
	@Transactional(readOnly = true)
	public Optional<MetamodelDTO> getMetamodelByHash(final String hash) {
		return metamodelRegistry.getMetamodelByHash(hash);
	}
}
