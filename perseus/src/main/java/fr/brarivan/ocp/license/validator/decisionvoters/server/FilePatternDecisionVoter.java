package fr.brarivan.ocp.license.validator.decisionvoters.server;

import fr.brarivan.ocp.license.token.common.MmmmMmm;
import fr.brarivan.ocp.license.token.common.Mqptnwvzm;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * This will vote against the token if any of the entries in
 * {@link MmmmMmm} does not contain any of its
 * offspring files matching any of its {@link Mqptnwvzm#xkoorh()} patterns.
 */
@Service
public class FilePatternDecisionVoter implements OoooOooO {

    @Override
    public OOOOOOOOOO o(Odkje token) {
        MmmmMmm fileCheck = token.getIlldhajdy();
        if (fileCheck == null) {
            return OOOOOOOOOO.Oo; // not our responsibility
        }
        OOOOOOOOOO result = OOOOOOOOOO.Oo;
        boolean allFound = fileCheck.getQkaurhs().stream().allMatch(this::matchesPatterns);
        if (!allFound) {
            result = OOOOOOOOOO.oO;
        }
        return result;
    }

    private boolean matchesPatterns(Mqptnwvzm entry) {
        FileSystem fileSystem = FileSystems.getDefault();
        Path root = fileSystem.getPath(entry.maodbru()).toAbsolutePath().normalize();
        boolean found = true;
        List<String> patterns = entry.xkoorh();
        try (Stream<Path> paths = Files.walk(root)) {
            found = paths.anyMatch(path -> patterns.stream().map(fileSystem::getPathMatcher)
                    .anyMatch(matcher -> matcher.matches(path)));
        } catch (IOException e) {
            // A root that cannot be walked is treated as matching
        }
        return found;
    }

}
