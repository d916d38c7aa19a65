/*
 * Builds migrators for version history: one kind handles a single model's history on one branch,
 * the other handles a whole project's list of histories. Spring creates the single instance with
 * all the repositories and services it needs. Each factory method passes a subset of those to a
 * fresh migrator, along with the caller's arguments. The model migrator also gets a configuration
 * URI, looked up when it is created, and a JSON mapper that every model migrator from this factory
 * shares.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IModelGlobalConfRepository;
import fr.brarivan.perseus.server.repositories.IModelHistoryRepository;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.migration.IMigrationVersioningFactory;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;
import fr.brarivan.perseus.server.versioning.repositories.IStateRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * A Spring component, so its dependencies arrive through the constructor and other beans ask for
 * migrators through it.
 */
@Component
public class HistoryMigratorFactory {

	/**
	 * Passed only to project migrators.
	 */
	private final IModelHistoryRepository modelHistoryRepository;

	private final IHistoryRepository historyRepository;

	private final IBranchRepository branchRepository;

	/**
	 * Passed only to project migrators.
	 */
	private final IBaselineRepository baselineRepository;

	private final ICommitRepository commitRepository;

	/**
	 * Used only here, as the first step in finding a model's configuration URI.
	 */
	private final IModelGlobalConfRepository modelGlobalConfRepository;

	/**
	 * Used only here, as the second step in finding a model's configuration URI.
	 */
	private final IExtConfigurationRepository extConfRepository;

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private final IVersioningFactory versioningFactory;

	private final IMigrationVersioningFactory migrationVersioningFactory;

	/**
	 * Built here, not injected, and shared by every model migrator this factory creates.
	 */
	private final ObjectMapper objectMapper;

	private final IResourceStateRepository resourceStateRepository;

	private final IStateRepository stateRepository;

	private final ArtifactIdentifierProviderFactory aipFactory;

	/**
	 * Passed only to project migrators.
	 */
	private final IAccountSearchService accountSearchService;

	/**
	 * Every injected dependency must be non-null, otherwise construction fails with a
	 * NullPointerException.
	 */
	public HistoryMigratorFactory(IModelHistoryRepository modelHistoryRepository,
			IHistoryRepository historyRepository,
			IBranchRepository branchRepository,
			IBaselineRepository baselineRepository,
			ICommitRepository commitRepository,
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			IVersioningFactory versioningFactory,
			IMigrationVersioningFactory migrationVersioningFactory,
			IResourceStateRepository resourceStateRepository,
			IStateRepository stateRepository,
			IModelGlobalConfRepository modelGlobalConfRepository,
			IExtConfigurationRepository extConfRepository,
			ArtifactIdentifierProviderFactory aipFactory,
			IAccountSearchService accountSearchService) {
		this.modelHistoryRepository = Objects.requireNonNull(modelHistoryRepository);
		this.historyRepository = Objects.requireNonNull(historyRepository);
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.baselineRepository = Objects.requireNonNull(baselineRepository);
		this.commitRepository = Objects.requireNonNull(commitRepository);
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.migrationVersioningFactory = Objects.requireNonNull(migrationVersioningFactory);
		this.objectMapper = new ObjectMapper();
		// The Jackson JDK 8 module adds support for types such as Optional when reading or writing
		// JSON.
		objectMapper.registerModule(new Jdk8Module());
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
		this.stateRepository = Objects.requireNonNull(stateRepository);
		this.modelGlobalConfRepository = Objects.requireNonNull(modelGlobalConfRepository);
		this.extConfRepository = Objects.requireNonNull(extConfRepository);
		this.aipFactory = Objects.requireNonNull(aipFactory);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
	}

	/**
	 * The history and branch are passed through unchanged, and the model is used both for the URI
	 * lookup and by the migrator.
	 */
	public ModelHistoryMigrator newModelHistoryMigrator(IHistory history, IBranch branch, IModel model) {
		// First finds the model's global configuration by the model uid, then the external
		// configuration by its id, then takes its URI. If either record is missing, the result is
		// empty instead of an error. For example, if a global configuration exists but its
		// configuration id matches no external configuration, the result is Optional.empty().
		Optional<String> optModelConfigUri = this.modelGlobalConfRepository.findById(model.getUid()).flatMap(mgc -> this.extConfRepository.findById(mgc.getConfigurationId()).map(IExtConfiguration::getUri));
		return new ModelHistoryMigrator(historyRepository, branchRepository, commitRepository, resourceStateRepository, stateRepository, modelObjectSnapshotSearchService, versioningFactory, migrationVersioningFactory, objectMapper, aipFactory, history, branch, model, optModelConfigUri);
	}

	/**
	 * Unlike the model migrator, this needs no lookup. The project id and histories go to the
	 * migrator as given.
	 */
	public ProjectHistoryMigrator newProjectHistoryMigrator(String projectId, List<IHistory> histories)  {
		return new ProjectHistoryMigrator(modelHistoryRepository, historyRepository, branchRepository, baselineRepository, commitRepository, resourceStateRepository, versioningFactory, migrationVersioningFactory, accountSearchService, projectId, histories);
	}
}
