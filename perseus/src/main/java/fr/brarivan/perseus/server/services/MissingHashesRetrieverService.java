/*
 * Finds which of a caller's image hashes a model does not yet store. It lowercases them, asks the
 * repository which of them are known for that model, and returns the rest.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.services.api.IMissingImageHashesRetrieverService;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class MissingHashesRetrieverService implements IMissingImageHashesRetrieverService {

    private final IImageRepository imageRepository;

    public MissingHashesRetrieverService(IImageRepository imageRepository) {
        this.imageRepository = Objects.requireNonNull(imageRepository);
    }

    /**
     * Given a list of image hashes, returns the subset of hashes which are not already stored as images.
     */
    @Override
    public Set<String> getUnknownImageHashes(long modelId, List<String> hashes) {
        // Lowercasing before the query makes matching ignore the caller's letter case. A null
        // element throws NullPointerException here.
        List<String> inputHashes = hashes.stream().map(String::toLowerCase)
                                         .toList();
        List<String> knownHashes = imageRepository.knownHashes(modelId, inputHashes);
        // The set drops duplicate inputs. removeAll matches exact strings, so a known hash is
        // removed only if the repository returns it in the same lowercase form. An empty input
        // still queries the repository and yields an empty set.
        Set<String> missingHashesSet = new HashSet<>();
        missingHashesSet.addAll(inputHashes);
        missingHashesSet.removeAll(knownHashes);
        return missingHashesSet;
    }

}
