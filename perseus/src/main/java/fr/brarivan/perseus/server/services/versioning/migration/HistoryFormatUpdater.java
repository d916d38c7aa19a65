/*
 * Runs once the application is ready and rewrites every history whose format is unset. Each branch
 * of such a history is migrated on its own. migrate resolves the branch's model history and then
 * its model. Inside one transaction it builds a replacement branch through the migrator and
 * deletes the old branch. Outcomes are reported only through the log, so a failing branch does not
 * stop the remaining ones.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelHistorySearchService;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBranchDeletionService;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Migrates histories in old format to new format.
 */
@Component
public class HistoryFormatUpdater {
	private static final Logger LOG = LoggerFactory.getLogger(HistoryFormatUpdater.class);

	@Autowired
	private IHistoryRepository historyRepository;

	@Autowired
	private IBranchRepository branchRepository;
	
	@Autowired
	private IModelRepository modelRepository;
	
	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private IModelHistorySearchService modelHistorySearchService;
	
	@Autowired
	private ModelHistoryMigratorFactory modelHistoryMigratorFactory;
	
	@Autowired
	private IBranchDeletionService branchDeletionService;

	private final ObjectMapper objectMapper;

	/**
	 * The mapper registers the Jdk8 module so Optional values can be serialized and deserialized.
	 */
	public HistoryFormatUpdater() {
		this.objectMapper = new ObjectMapper();
		this.objectMapper.registerModule(new Jdk8Module());
	}

	@EventListener(ApplicationReadyEvent.class)
	public void onApplicationEvent() {
		if (LOG.isInfoEnabled()) {
			LOG.info("Checking history format");
		}

		// All histories are loaded and filtered in memory; a null format marks the old layout.
		List<IHistory> oldHistories = historyRepository.findAll().stream()
				.filter(h -> h.getFormat() == null)
				.toList();
		LOG.info(String.format("Found %d histories to migrate.", oldHistories.size()));

		// Branches are migrated one at a time, each in its own transaction, so a failure rolls
		// back only that branch.
		oldHistories.stream().forEach(history -> {
			branchRepository.findByHistoryId(history.getId()).stream().forEach(branch -> {
				var res = migrate(history, branch);

				if(res instanceof Success<IBranch> success) {
					LOG.info(String.format("Migration of branch %s (%s) to %s (%s) successful.", 
							branch.getTitle(), 
							branch.getId(), 
							success.data().getTitle(), 
							success.data().getId()));
				} else if (res instanceof Failure<IBranch> fail) {
					LOG.error(String.format("Migration of branch %s (%s) failed: %s", 
							branch.getTitle(),
							branch.getId(),
							fail.message()
							));
				}
			});
		});
	}

	private IResult<IBranch> migrate(IHistory history, IBranch branch) {
		UUID branchId = branch.getId();
		
		LOG.info(String.format("Start migration of branch %s (%s).", branch.getTitle(), branchId));
		
		// An absent model history and an absent model both empty the Optional, and both end in the
		// same "Model of branch ... not found" failure.
		return modelHistorySearchService
			.findModelHistoryByBranchId(branchId)
			.flatMap(modelHistory -> {
				long modelId = modelHistory.getModelId();
				LOG.info(String.format("Branch of model %d.", modelId));
				return modelRepository.findById(modelId);
			}).map(model -> {
				LOG.info(String.format("Model %d '%s' loaded.", model.getUid(), model.getName()));

				var transactionTemplate = new TransactionTemplate(transactionManager);
				// The old branch is deleted only after the new one has been built, within the same
				// transaction, so an exception in either step marks the whole unit rollback-only.
				return transactionTemplate.execute((TransactionCallback<IResult<IBranch>>) (status) -> {
					try {
						var newBranch = modelHistoryMigratorFactory.newModelHistoryMigrator(history, branch, model).run();
						
						branchDeletionService.deleteBranch(branch.getId());

						return new Success<>(newBranch);
					} catch (Exception e) {
						// Catching here turns the exception into a Failure instead of propagating
						// it. Rollback must therefore be requested explicitly, because
						// TransactionTemplate rolls back on its own only when the callback throws.
						status.setRollbackOnly();
						var msg = String.format("Migration of model %d '%s' failed: %s", model.getUid(), model.getName(), e.getMessage());
						LOG.error(msg, e);
						return new Failure<>(msg);
					}
				});
			}).orElseGet(() -> new Failure<>(String.format("Model of branch %s not found", branchId)));
	}

}
