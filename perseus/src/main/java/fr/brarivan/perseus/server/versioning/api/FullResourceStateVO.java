package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IState;

import java.util.Optional;

/**
 * Similar to {@link ResourceState} but with the persisted {@link IState} included instead of a
 * reference to it ({@link ResourceState}).
 */
public class FullResourceStateVO extends ResourceStateVO {
    private final IState state;

    /**
     * A null state is accepted: the hash passed to the parent is then null and getState() is
     * empty.
     */
    public FullResourceStateVO(String uri, IState state) {
        super(uri, Optional.ofNullable(state).map(IState::getHash).orElse(null));
        this.state = state;
    }

    /**
     * This is empty only when the object was built with a null state.
     */
    public Optional<IState> getState() {
        return Optional.ofNullable(this.state);
    }
}
