/*
 * Stored settings record holding one JSON value for a given account and key, the two parts of
 * UserSettingsID.
 */
package fr.brarivan.perseus.server.usersettings.entities;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

public interface IUserSettings {

	String getKey();

	void setKey(String key);

	UUID getAccountId();

	void setAccountId(UUID accountId);

	JsonNode getSettings();

	void setSettings(JsonNode settings);
}
