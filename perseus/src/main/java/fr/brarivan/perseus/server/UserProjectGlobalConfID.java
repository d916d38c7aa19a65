/*
 * Serializable composite key of an account UUID and a project id string; equality and hashing use
 * both, and toString gives accountId/projectId.
 */
package fr.brarivan.perseus.server;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Composite key of the global configuration a user chose in a project (table user_project_global_conf).
 */
public class UserProjectGlobalConfID implements Serializable {

	private static final long serialVersionUID = 1L;
	private final UUID accountId;
	private final String projectId;

	public UserProjectGlobalConfID(UUID accountId, String projectId) {
		this.accountId = accountId;
		// Neither part is checked for null; Objects.hash and Objects.equals accept null, so two
		// keys with null in the same places are equal.
		this.projectId = projectId;
	}

	public UUID getAccountId() {
		return accountId;
	}

	public String getProjectId() {
		return projectId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountId, projectId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		UserProjectGlobalConfID other = (UserProjectGlobalConfID) obj;
		// Keys match only when both parts match; the same account in another project gives a
		// different key.
		return Objects.equals(accountId, other.accountId) && Objects.equals(projectId, other.projectId);
	}

	@Override
	public String toString() {
		return accountId + "/" + projectId;
	}

}
