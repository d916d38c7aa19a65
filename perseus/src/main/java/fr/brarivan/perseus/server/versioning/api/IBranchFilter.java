package fr.brarivan.perseus.server.versioning.api;

/**
 * A filter for {@link IBranch} domain objects.
 *
 */
public interface IBranchFilter {
}
