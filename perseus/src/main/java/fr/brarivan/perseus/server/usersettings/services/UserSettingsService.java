/*
 * Reads, writes and deletes JSON settings scoped to the current account, under a string key. Each
 * operation resolves the account from the current-account service, builds a UserSettingsID and
 * goes through the repository. Save and clear then notify registered listeners synchronously with
 * the old and new values; clearing a key with no stored record notifies nobody.
 */
package fr.brarivan.perseus.server.usersettings.services;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.usersettings.api.UserSettingsID;
import fr.brarivan.perseus.server.usersettings.entities.IUserSettings;
import fr.brarivan.perseus.server.usersettings.entities.IUserSettingsFactory;
import fr.brarivan.perseus.server.usersettings.repositories.IUserSettingsRepository;
import fr.brarivan.perseus.server.usersettings.services.api.IUserSettingsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class UserSettingsService implements IUserSettingsService {

	/**
	 * Listeners are called in registration order; adding the same listener twice makes it fire
	 * twice, and removeListener drops one occurrence.
	 */
	private final List<IUserSettingsListener> listeners = new ArrayList<>();
	private final IUserSettingsRepository userSettingsRepository;
	private final IUserSettingsFactory userSettingsFactory;
	private final ICurrentAccountService currentAccountService;

	public UserSettingsService(IUserSettingsRepository userSettingsRepository,
			IUserSettingsFactory userSettingsFactory, ICurrentAccountService currentAccountService) {
		this.userSettingsRepository = Objects.requireNonNull(userSettingsRepository);
		this.userSettingsFactory = Objects.requireNonNull(userSettingsFactory);
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Optional<JsonNode> get(String key) {
		// A null account id or key makes the UserSettingsID constructor throw NullPointerException
		// before any repository access.
		UUID accountId = currentAccountService.getCurrentAccountId();
		// Empty when no record exists; a record whose settings are null also yields empty, because
		// Optional.map turns a null result into empty.
		return userSettingsRepository.findById(new UserSettingsID(accountId, key)).map(IUserSettings::getSettings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save(String key, JsonNode settings) {
		UUID accountId = currentAccountService.getCurrentAccountId();
		// Reuses the stored record when present, otherwise a fresh one from the factory, so
		// account and key are only set on creation.
		IUserSettings userSettings = userSettingsRepository.findById(new UserSettingsID(accountId, key))
				.orElseGet(() -> {
					IUserSettings newSettings = userSettingsFactory.newUserSettings();
					newSettings.setAccountId(accountId);
					newSettings.setKey(key);
					return newSettings;
				});
		// Read before the setter replaces it, so listeners receive the value that was stored
		// before this call.
		JsonNode oldSettings = userSettings.getSettings();
		userSettings.setSettings(settings);
		userSettingsRepository.save(userSettings);
		// Listeners run after the repository save returns, on the caller's thread; an exception
		// thrown by a listener propagates out of save.
		fireUserSettingsChanged(accountId, key, oldSettings, settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear(String key) {
		UUID accountId = currentAccountService.getCurrentAccountId();
		Optional<IUserSettings> userSettings = userSettingsRepository.findById(new UserSettingsID(accountId, key));
		userSettings.ifPresent(us -> {
			JsonNode oldSettings = us.getSettings();
			userSettingsRepository.delete(us);
			// A null new value tells listeners the setting was removed rather than changed.
			fireUserSettingsChanged(accountId, key, oldSettings, null);
		});
	}

	/**
	 * One event instance is shared by all listeners; a listener must not add or remove listeners
	 * inside onChange, since changing the list during the for-each throws
	 * ConcurrentModificationException.
	 */
	private void fireUserSettingsChanged(UUID accountId, String key, JsonNode oldNode, JsonNode newNode) {
		IUserSettingsChangedEvent evt = new UserSettingsChangedEvent(accountId, key, oldNode, newNode);
		for (IUserSettingsListener listener : listeners) {
			listener.onChange(evt);
		}
	}

	@Override
	public void addListener(IUserSettingsListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(IUserSettingsListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Immutable event; account and key are required, while either value may be null, old for a
	 * first save and new for a clear.
	 */
	private static final class UserSettingsChangedEvent implements IUserSettingsChangedEvent {
		private final UUID accountId;
		private final String key;
		private final JsonNode oldValue;
		private final JsonNode newValue;

		private UserSettingsChangedEvent(UUID accountId, String key, JsonNode oldValue, JsonNode newValue) {
			this.accountId = Objects.requireNonNull(accountId);
			this.key = Objects.requireNonNull(key);
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public UUID getAccountId() {
			return accountId;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getKey() {
			return key;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public JsonNode getOldValue() {
			return oldValue;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public JsonNode getNewValue() {
			return newValue;
		}
	}
}
