/*
 * Builds each password from 20 independent SecureRandom draws, one index into a fixed alphabet per
 * character, with the random source created once per instance and reused by every call.
 */
package fr.brarivan.ocp.application.initialization;

import fr.brarivan.ocp.application.initialization.api.IPasswordGenerator;

import java.security.SecureRandom;

import org.springframework.stereotype.Service;

/**
 * Generates the random passwords given to accounts created with none (the default "admin" account).
 */
@Service
public class PasswordGenerator implements IPasswordGenerator {

    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private static final int LENGTH = 20;

    private final SecureRandom random = new SecureRandom();

    @Override
    public String generatePassword() {
        StringBuilder password = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // nextInt gives 0 to 56, so every index fits the 57-symbol alphabet, which leaves out
            // I, O, l, 0 and 1.
            password.append(CHARACTERS.charAt(this.random.nextInt(CHARACTERS.length())));
        }
        return password.toString();
    }
}
