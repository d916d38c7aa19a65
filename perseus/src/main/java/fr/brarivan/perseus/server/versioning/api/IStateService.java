/*
 * Looks up persisted states by hash, one at a time or as a batch returned in a map. It also checks
 * whether a state exists and saves states in batches.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IState;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IStateService {

    Optional<? extends IState> findStateByHash(String hash);

    Map<String, ? extends IState> findStates(List<String> ids);

    boolean stateExists(String hash);

    List<IState> saveStates(List<? extends IState> states); // NOPMD

}
