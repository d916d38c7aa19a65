/*
 * A Spring component that holds the repositories and services a history migration needs and builds
 * a ModelHistoryMigrator for a given history, branch and model. Each call looks up the model's
 * configuration URI and passes it to the new migrator together with the shared dependencies. Every
 * migrator it builds receives the same ObjectMapper, which the factory creates itself.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IModelGlobalConfRepository;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.migration.IMigrationVersioningFactory;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;
import fr.brarivan.perseus.server.versioning.repositories.IStateRepository;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ModelHistoryMigratorFactory {

	private final IHistoryRepository historyRepository;

	private final IBranchRepository branchRepository;

	private final ICommitRepository commitRepository;

	private final IModelGlobalConfRepository modelGlobalConfRepository;

	private final IExtConfigurationRepository extConfRepository;

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private final IVersioningFactory versioningFactory;

	private final IMigrationVersioningFactory migrationVersioningFactory;

	private final ObjectMapper objectMapper;

	private final IResourceStateRepository resourceStateRepository;

	private final IStateRepository stateRepository;

	private final ArtifactIdentifierProviderFactory aipFactory;
	
	/**
	 * Every injected dependency is checked with requireNonNull, so a missing one fails with
	 * NullPointerException at construction rather than later during migration.
	 */
	public ModelHistoryMigratorFactory(IHistoryRepository historyRepository, IBranchRepository branchRepository,
			ICommitRepository commitRepository, IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			IVersioningFactory versioningFactory, IMigrationVersioningFactory migrationVersioningFactory,
			IResourceStateRepository resourceStateRepository, IStateRepository stateRepository,
			IModelGlobalConfRepository modelGlobalConfRepository,
			IExtConfigurationRepository extConfRepository,
			ArtifactIdentifierProviderFactory aipFactory) {
		this.historyRepository = Objects.requireNonNull(historyRepository);
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.commitRepository = Objects.requireNonNull(commitRepository);

		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.migrationVersioningFactory = Objects.requireNonNull(migrationVersioningFactory);

		// The mapper is built here instead of being injected. Registering Jdk8Module lets Jackson
		// read and write java.util.Optional and other JDK 8 types.
		this.objectMapper = new ObjectMapper();

		this.objectMapper.registerModule(new Jdk8Module());

		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
		this.stateRepository = Objects.requireNonNull(stateRepository);
		this.modelGlobalConfRepository = Objects.requireNonNull(modelGlobalConfRepository);
		this.extConfRepository = Objects.requireNonNull(extConfRepository);
		this.aipFactory = Objects.requireNonNull(aipFactory);
	}

	public ModelHistoryMigrator newModelHistoryMigrator(IHistory history, IBranch branch, IModel model) {
		// Two chained lookups run here: the model's global configuration by model uid, then the
		// external configuration by its configuration id, then that configuration's URI. If either
		// record is missing the result is empty. For example, a global configuration that points
		// to a missing configuration id gives Optional.empty().
		final Optional<String> optModelConfigUri = modelGlobalConfRepository.findById(model.getUid())
				.flatMap(mgc -> extConfRepository.findById(mgc.getConfigurationId()))
				.map(extConfig -> extConfig.getUri());

		// A new migrator is built on every call. The repositories, factories and mapper are shared
		// between migrators, while the history, branch, model and configuration URI belong to this
		// call only.
		return new ModelHistoryMigrator(historyRepository, branchRepository, commitRepository, resourceStateRepository,
				stateRepository, modelObjectSnapshotSearchService, versioningFactory, migrationVersioningFactory,
				objectMapper, aipFactory, history, branch, model, optModelConfigUri);
	}
}
