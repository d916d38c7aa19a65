/*
 * Finds the model history attached to a branch id or to a model id by delegating directly to the
 * model history repository. Both lookups return the repository's Optional unchanged, with no
 * filtering or fallback added here.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.IModelHistory;
import fr.brarivan.perseus.server.repositories.IModelHistoryRepository;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelHistorySearchService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ModelHistorySearchService implements IModelHistorySearchService {

    private final IModelHistoryRepository modelHistoryRepository;

    /**
     * The repository is required at construction; a null one fails immediately with a
     * NullPointerException.
     */
    public ModelHistorySearchService(IModelHistoryRepository modelHistoryRepository) {
        this.modelHistoryRepository = Objects.requireNonNull(modelHistoryRepository);
    }

    @Override
    public Optional<IModelHistory> findModelHistoryByBranchId(UUID branchId) {
        return modelHistoryRepository.findByBranchId(branchId);
    }

    @Override
    public Optional<IModelHistory> findModelHistoryByModelId(long modelId) {
        return modelHistoryRepository.findByModelId(modelId);
    }
}
