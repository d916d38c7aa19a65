/*
 * Pairs a resource state with its stored content, which is left empty for a deletion.
 */
package fr.brarivan.perseus.server.versioning;

import java.util.Optional;

public interface IFullResourceState {
	IResourceState getResourceState();

	Optional<IState> getState();
}
