/*
 * Denies when an existing file named by the token has no line containing that entry's required
 * text. A token without content constraints is allowed.
 */
package fr.brarivan.ocp.license.validator.decisionvoters;

import fr.brarivan.ocp.license.token.common.DqgOsjd;
import fr.brarivan.ocp.license.token.common.NBqgditK;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.VoteResult;
import fr.brarivan.ocp.license.validator.decisionvoters.api.DecisionVoter;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FileContentDecisionVoter implements DecisionVoter {

	@Override
	public VoteResult vote(Odkje token) {
		DqgOsjd contentConstraints = token.getXbqhdrj();
		if (contentConstraints == null) {
			return VoteResult.ALLOW;
		}
		boolean allMatch = true;
		List<NBqgditK> toCheck = contentConstraints.getQdhadhdb();
		// A path that does not exist is skipped and keeps the vote at ALLOW. So does a file whose
		// read fails with a swallowed IOException. Only a readable file that lacks the text
		// denies.
		for (NBqgditK check : toCheck) {
			FileSystem fileSystem = FileSystems.getDefault();
			Path toCheckPath = fileSystem.getPath(check.getAzzjdQh()).toAbsolutePath().normalize();
			if (toCheckPath.toFile().exists()) {
				try {
					// Because of the short-circuit &&, the files after a failing one are never
					// read. The check is a plain substring test on each line, so the text key=1 is
					// found in a line with key=12.
					allMatch = allMatch
							&& Files.readAllLines(toCheckPath).stream().anyMatch(line -> line.contains(check.getThkqurid()));
				} catch (IOException e) {
					// Nothing to do here
				}
			}
		}
		if (allMatch) {
			return VoteResult.ALLOW;
		} else {
			return VoteResult.DENY;
		}
	}

}
