/*
 * Looks up full resource states as of a given Commit or on a Branch by delegating each call to the
 * full resource state repository. The only logic it adds is choosing between an exact-URI query
 * and a LIKE-pattern query from the requested operator.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.api.IFullResourceStateSearchService;
import fr.brarivan.perseus.server.versioning.repositories.IFullResourceStateRepository;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * The main implementation of the {@link IFullResourceStateSearchService} interface API.
 *
 * It is an implementation detail that this API operates on FullResourceStates.
 */
@Service
public class FullResourceStateSearchService implements IFullResourceStateSearchService {

    private final IFullResourceStateRepository fullResourceStateRepository;

    public FullResourceStateSearchService(IFullResourceStateRepository fullResourceStateRepository) {
        this.fullResourceStateRepository = Objects.requireNonNull(fullResourceStateRepository);
    }

    @Override
    public List<? extends IFullResourceState> findActiveStatesByCommitAndUri(
            CommitID commitId, UriIs op, String uriPattern, char escape) {
        // Switching on a null operator throws NullPointerException. Enum values other than the two
        // cases reach the default and throw IllegalArgumentException.
        switch (op) {
            case EQUAL_TO -> {
                // An exact match reuses the list query with a single URI, and the escape character
                // is not used.
                return this.fullResourceStateRepository.findByMaxCommitIdAndUri(commitId, List.of(uriPattern));
            }
            case LIKE -> {
                // The pattern and its escape character go to the repository's LIKE query together.
                return this.fullResourceStateRepository.findByMaxCommitIdAndUriPatternLike(
                        commitId, uriPattern, escape);
            }
            default -> {
                throw new IllegalArgumentException(
                        String.format("Unsupported UriIs operator: %s", op));
            }
        }
    }

    @Override
    public List<? extends IFullResourceState> findActiveStatesByCommitAndUri(CommitID commitId, List<String> uris) {
        return this.fullResourceStateRepository.findByMaxCommitIdAndUri(commitId, uris);
    }

    @Override
    public List<? extends IFullResourceState> findModifiedStatesByCommitId(CommitID commitId) {
        return this.fullResourceStateRepository.findModifiedByCommitId(commitId);
    }

    @Override
    public List<? extends IFullResourceState> findLatestNonDeletedStates(IBranch branch, List<String> uris) {
        // Only the Branch's ID is used.
        return this.fullResourceStateRepository.findLatestNonDeletedByBranch(branch.getId(), uris);
    }

}
