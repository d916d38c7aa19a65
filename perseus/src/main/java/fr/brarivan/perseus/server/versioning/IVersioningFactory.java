/*
 * Creates the versioning objects: histories, root or forked branches, baselines, commits, resource
 * states, content states and their pairings. The parameters set the order of creation: a branch
 * needs a history, a commit needs a branch, and resource states and baselines take a commit as
 * their point of view.
 */
package fr.brarivan.perseus.server.versioning;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

public interface IVersioningFactory {

	IHistory newHistory(String projectId);

	IBranch newRootBranch(IHistory history, String title);

	IBranch newForkBranch(IHistory history, String title, ICommit startingCommit);

	IBaseline newBaseline(IHistory history, String title, ICommit pointOfView);

	ICommit newCommit(IBranch branch, int version, String message, Optional<JsonNode> props);

	IResourceState newResourceState(ICommit pointOfView, String uri, Optional<String> stateHash);

	IState newState(byte[] data, String type);

	IFullResourceState newFullResourceState(IResourceState resourceState, IState state);

	IFullResourceState newFullResourceStateForDeletion(IResourceState resourceState);
	
	/**
	 * Checks the type for null before reading any byte, then reads the whole stream into memory
	 * and delegates to the byte-array overload. The stream is not closed here.
	 */
	default IState newState(InputStream inputStream, String type) throws IOException {
		Objects.requireNonNull(type);
		return newState(inputStream.readAllBytes(), type);
	}
}
