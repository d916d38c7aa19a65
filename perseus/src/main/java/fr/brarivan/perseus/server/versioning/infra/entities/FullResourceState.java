/*
 * Pairs a resource state with the state content its hash refers to, and checks at construction
 * that the two agree.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.IState;

import java.util.Objects;
import java.util.Optional;

import org.springframework.data.annotation.Immutable;

@Immutable
public class FullResourceState implements IFullResourceState {

	private final IResourceState resourceState;

	private final IState state;

	/**
	 * Accepts one of two cases. The first is a resource state without a hash together with a null
	 * state, which is a deletion. The second is a resource state whose hash equals
	 * state.getHash(): for example, hash h with a state hashing to h passes. A missing state or a
	 * different hash throws IllegalArgumentException.
	 */
	public FullResourceState(IResourceState resourceState, IState state) {
		this.resourceState = Objects.requireNonNull(resourceState);
		this.state = state;
		if (!resourceState.getStateHash().isPresent()) {
			if (state != null) {
				throw new IllegalArgumentException("The given state should be null");
			}
		} else if (state == null || !resourceState.getStateHash().get().equals(state.getHash())) {
			throw new IllegalArgumentException("The given state does not match the given resource state");
		}
	}

	/**
	 * Shortcut for the deletion case; it throws if the resource state carries a hash.
	 */
	public FullResourceState(IResourceState resourceState) {
		this.resourceState = Objects.requireNonNull(resourceState);
		this.state = null;
		if (resourceState.getStateHash().isPresent()) {
			throw new IllegalArgumentException(
					"This constructor is only for deletion resourceStates (i.e. without state)");
		}
	}

	@Override
	public IResourceState getResourceState() {
		return resourceState;
	}

	@Override
	public Optional<IState> getState() {
		return Optional.ofNullable(state);
	}

}
