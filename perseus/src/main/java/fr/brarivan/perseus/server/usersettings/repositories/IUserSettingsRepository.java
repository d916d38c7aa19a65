/*
 * Spring Data CRUD repository returning lists, storing settings records under the composite
 * account-and-key identifier.
 */
package fr.brarivan.perseus.server.usersettings.repositories;

import fr.brarivan.perseus.server.usersettings.api.UserSettingsID;
import fr.brarivan.perseus.server.usersettings.entities.IUserSettings;

import org.springframework.data.repository.ListCrudRepository;

public interface IUserSettingsRepository extends ListCrudRepository<IUserSettings, UserSettingsID> {
}
