/*
 * Holds the JSON settings one account stores under one key, with an identity built from the
 * account id and key rather than kept in a separate field.
 */
package fr.brarivan.perseus.server.usersettings.infra.entities;

import com.fasterxml.jackson.databind.JsonNode;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;
import fr.brarivan.perseus.server.usersettings.api.UserSettingsID;
import fr.brarivan.perseus.server.usersettings.entities.IUserSettings;
import java.util.UUID;

/**
 * The settings (JSON) an account keeps under one key (table user_settings).
 */
public class UserSettings extends AbstractMutableEntity<UserSettingsID> implements IUserSettings {

	private UUID accountId;
	private String key;
	private JsonNode settings;

	public UserSettings(boolean brandNew) {
		super(brandNew);
	}

	public UUID getAccountId() {
		return accountId;
	}

	public void setAccountId(UUID accountId) {
		this.accountId = accountId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public JsonNode getSettings() {
		return settings;
	}

	public void setSettings(JsonNode settings) {
		this.settings = settings;
	}

	@Override
	public UserSettingsID getId() {
		// The id exists only once both parts are set; for example, an entity with only accountId
		// set reports a null id, and each call builds a new UserSettingsID.
		return accountId == null || key == null ? null : new UserSettingsID(accountId, key);
	}

}
