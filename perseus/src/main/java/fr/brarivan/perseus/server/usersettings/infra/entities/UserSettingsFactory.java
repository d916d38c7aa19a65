/*
 * Spring component that creates new UserSettings objects built with the flag true, while rows the
 * repository reads back are built with false.
 */
package fr.brarivan.perseus.server.usersettings.infra.entities;

import fr.brarivan.perseus.server.usersettings.entities.IUserSettings;
import fr.brarivan.perseus.server.usersettings.entities.IUserSettingsFactory;

import org.springframework.stereotype.Component;

@Component
public class UserSettingsFactory implements IUserSettingsFactory {

	@Override
	public IUserSettings newUserSettings() {
		return new UserSettings(true);
	}

}
