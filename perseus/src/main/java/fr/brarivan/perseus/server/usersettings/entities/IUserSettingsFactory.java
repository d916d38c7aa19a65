/*
 * Creates blank settings records that the service fills with account and key.
 */
package fr.brarivan.perseus.server.usersettings.entities;

public interface IUserSettingsFactory {

	IUserSettings newUserSettings();
}
