/*
 * Denies unless, for every pattern entry in the token, some path under that entry's start
 * directory matches at least one of its patterns. A token with no file constraints passes.
 */
package fr.brarivan.ocp.license.validator.decisionvoters;

import fr.brarivan.ocp.license.token.common.MmmmMmm;
import fr.brarivan.ocp.license.token.common.Mqptnwvzm;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.VoteResult;
import fr.brarivan.ocp.license.validator.decisionvoters.api.DecisionVoter;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class FileAccessDecisionVoter implements DecisionVoter {

	@Override
	public VoteResult vote(Odkje token) {
		MmmmMmm fileConstraints = token.getIlldhajdy();
		if (fileConstraints == null) {
			return VoteResult.ALLOW;
		}
		VoteResult res = VoteResult.ALLOW;
		// allMatch returns true for an empty entry list, so an empty constraint set allows; it
		// stops at the first entry that finds no matching file.
		boolean allMatch = fileConstraints.getQkaurhs().stream().allMatch(this::matchesAnyFile);
		if (!allMatch) {
			res = VoteResult.DENY;
		}
		return res;
	}

	private boolean matchesAnyFile(Mqptnwvzm patterns) {
		FileSystem fileSystem = FileSystems.getDefault();
		// Each pattern goes to getPathMatcher unchanged, so it needs a "glob:" or "regex:" prefix.
		// A matcher is rebuilt for every walked path.
		Path start = fileSystem.getPath(patterns.getMaodbru()).toAbsolutePath().normalize();
		boolean res = false;
		List<String> patternStr = patterns.getXkoorho();
		try (Stream<Path> walked = Files.walk(start)) {
			res = walked.anyMatch(p -> patternStr.stream().map(fileSystem::getPathMatcher)
					.anyMatch(m -> m.matches(p)));
		} catch (IOException e) {
			// Nothing to do here
		}

		return res;
	}

}
