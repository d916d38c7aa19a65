/*
 * Common contract of branches and baselines: identity, owning history and creation audit data,
 * plus a title, an archived flag and modification audit data that can be changed in place.
 */
package fr.brarivan.perseus.server.versioning;

import java.time.Instant;
import java.util.UUID;

public interface ICommitRef {

	UUID getId();

	UUID getHistoryId();

	String getTitle();

	void setTitle(String aTitle);

	boolean isArchived();

	void setArchived(boolean aBoolean);

	Instant getCreatedDate();

	UUID getCreatedBy();

	Instant getModifiedDate();

	void setModifiedDate(Instant aModifiedDate);

	UUID getModifiedBy();

	void setModifiedBy(UUID aModifiedBy);
}
