/*
 * Read view of one commit: its branch-and-version id, time, message, committer account and
 * optional JSON properties.
 */
package fr.brarivan.perseus.server.versioning;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

public interface ICommit {

	CommitID getId();

	Instant getTimestamp();

	String getMessage();

	UUID getCommitter();

	Optional<JsonNode> getProps();
}
