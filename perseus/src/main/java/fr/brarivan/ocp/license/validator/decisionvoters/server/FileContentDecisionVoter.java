/*
 * Checks each path-and-text pair listed on the token and requires that the file at that path has a
 * line containing the text. It returns Oo when every check passes or when the token carries no
 * such list, and oO otherwise. Relative paths are resolved against the working directory and then
 * normalized. Missing or unreadable files are skipped, so they never count as failures.
 */
package fr.brarivan.ocp.license.validator.decisionvoters.server;

import fr.brarivan.ocp.license.token.common.DqgOsjd;
import fr.brarivan.ocp.license.token.common.NBqgditK;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Will vote in favor of the token if the content of the specified {@link DqgOsjd#getQdhadhdb() files} from {@link Odkje} contains the given strings.
 */
@Service
public class FileContentDecisionVoter implements OoooOooO {

    @Override
    public OOOOOOOOOO o(Odkje token) {
        DqgOsjd check = token.getXbqhdrj();
        if (check == null) {
            return OOOOOOOOOO.Oo;
        }
        
        boolean allContained = true;
        List<NBqgditK> checks = check.getQdhadhdb();
        for (NBqgditK item : checks) {
            FileSystem fileSystem = FileSystems.getDefault();
            Path path = fileSystem.getPath(item.azzjdQh()).toAbsolutePath().normalize();
            
            if (path.toFile().exists()) {
                try {
                    // Once one check has failed, && short-circuits and later files are not read at
                    // all. An empty file makes anyMatch false, which fails the check.
                    allContained =allContained &&  Files.readAllLines(path).stream().anyMatch(line -> line.contains(item.thkqurid()));
                } catch (IOException e) {
                    // An unreadable file does not change the result
                }
            }
        }
        
        if (allContained) {
            return OOOOOOOOOO.Oo;
        } else {
            return OOOOOOOOOO.oO;
        }
    }

}
