/*
 * Reads and writes states through the state repository, using each state's hash as its id. Lookups
 * delegate directly; saving first collapses the input by hash, then, under a lock on this service,
 * skips hashes already stored and saves the rest.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.versioning.IState;
import fr.brarivan.perseus.server.versioning.api.IStateService;
import fr.brarivan.perseus.server.versioning.repositories.IStateRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class StateService implements IStateService {

	private final IStateRepository stateRepository;

	public StateService(IStateRepository stateRepository) {
		this.stateRepository = Objects.requireNonNull(stateRepository);
	}

	@Override
	public Optional<IState> findStateByHash(String hash) {
		return stateRepository.findById(hash);
	}

	@Override
	public Map<String, IState> findStates(List<String> hashes) {
		// Hashes not found are simply absent from the map; a repeated hash in the result would
		// make toMap throw IllegalStateException.
		return this.stateRepository.findAllById(hashes).stream()
				.collect(Collectors.toMap(IState::getHash, s -> s));
	}
	
	@Override
	public boolean stateExists(String hash) {
		return this.stateRepository.existsById(hash);
	}

	@Override
	public List<IState> saveStates(List<? extends IState> states) {
		// Duplicates keep the last state but the first position, so [A1, B, A2] becomes {A: A2,
		// B}.
		Map<String, IState> hashes = states.stream().collect(Collectors.toMap(IState::getHash, s -> s, (a, b) -> b, LinkedHashMap::new));

		synchronized (this) {
			Set<String> existingHashes = stateRepository.findExistingHashesAmong(hashes.keySet());
			List<IState> statesToSave = hashes.entrySet().stream()
					.filter(e -> !existingHashes.contains(e.getKey()))
					.map(Map.Entry::getValue)
					.toList();

			if (!statesToSave.isEmpty()) {
				// Checking and saving under the same lock keeps concurrent calls from saving the same state twice.
				return stateRepository.saveAll(statesToSave);
			}
		}
		// Only newly saved states are returned, so empty input or all-existing hashes yield an
		// empty list.
		return List.of();

	}

}
