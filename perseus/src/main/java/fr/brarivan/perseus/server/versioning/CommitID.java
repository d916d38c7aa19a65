/*
 * Identifies a commit by the branch it belongs to and its version number on that branch. Two ids
 * are equal only when both parts match, so an id can serve as a map key or set element.
 */
package fr.brarivan.perseus.server.versioning;

import java.util.Objects;
import java.util.UUID;

import org.springframework.data.annotation.Immutable;

@Immutable
public class CommitID {
	private final UUID branchId;

	private final int version;

	public CommitID(UUID branchId, int version) {
		// The branch is mandatory. The version is not range-checked, so zero or negative numbers
		// are accepted.
		this.branchId = Objects.requireNonNull(branchId);
		this.version = version;
	}

	public UUID getBranchId() {
		return this.branchId;
	}

	public int getVersion() {
		return this.version;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.branchId, this.version);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		CommitID other = (CommitID) obj;
		return Objects.equals(this.branchId, other.branchId) && Objects.equals(this.version, other.version);
	}

	@Override
	public String toString() {
		// Version comes first, then the branch; e.g. version 3 renders as "3/" followed by the
		// branch UUID.
		return String.format("%d/%s", this.version, this.branchId);
	}

}
