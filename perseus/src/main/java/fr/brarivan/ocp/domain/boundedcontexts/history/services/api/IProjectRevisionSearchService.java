/*
 * Declares read-only queries over project revisions: existence and listing per project id, lookup
 * by UUID, and stepping from a given revision to the next or previous one. A nested NoOp
 * implementation answers every query as if no revision existed.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface IProjectRevisionSearchService {

	boolean existsByProjectId(String projectId);

	Optional<ProjectRevision> findById(@NotNull UUID projectRevisionId);
	
	List<ProjectRevision> findAllProjectRevisions(String projectId);

	Optional<ProjectRevision> findNextRevision(@NotNull UUID projectRevisionId);

	Optional<ProjectRevision> findPreviousRevision(@NotNull UUID projectRevisionId);

	/**
	 * Every method ignores its argument and returns false, an empty Optional or the immutable
	 * empty list from List.of(). Callers must therefore not add to the returned list.
	 */
	class NoOp implements IProjectRevisionSearchService {

		@Override
		public boolean existsByProjectId(String projectId) {
			return false;
		}

		@Override
		public Optional<ProjectRevision> findById(@NotNull UUID projectRevisionId) {
			return Optional.empty();
		}

		@Override
		public List<ProjectRevision> findAllProjectRevisions(String projectId) {
			return List.of();
		}

		@Override
		public Optional<ProjectRevision> findNextRevision(@NotNull UUID projectRevisionId) {
			return Optional.empty();
		}

		@Override
		public Optional<ProjectRevision> findPreviousRevision(@NotNull UUID projectRevisionId) {
			return Optional.empty();
		}
	}
}
