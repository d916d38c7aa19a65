/*
 * Declares key-based storage of JSON settings, plus registration of listeners that receive change
 * events carrying the account id, the key, and the old and new values.
 */
package fr.brarivan.perseus.server.usersettings.services.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;
import java.util.UUID;

public interface IUserSettingsService {

	public interface IUserSettingsChangedEvent {

		UUID getAccountId();

		String getKey();

		JsonNode getOldValue();

		JsonNode getNewValue();

	}

	public interface IUserSettingsListener {

		void onChange(IUserSettingsChangedEvent event);

	}

	/**
	 * An empty Optional means the key has no stored value.
	 */
	Optional<JsonNode> get(String key);

	void save(String key, JsonNode value);

	void clear(String key);

	void addListener(IUserSettingsListener listener);

	void removeListener(IUserSettingsListener listener);

}
