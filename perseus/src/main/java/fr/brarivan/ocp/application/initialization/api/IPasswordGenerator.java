/*
 * Supplies new passwords; the account initializer uses one when no admin password is configured.
 */
package fr.brarivan.ocp.application.initialization.api;

public interface IPasswordGenerator {
    String generatePassword();
}
