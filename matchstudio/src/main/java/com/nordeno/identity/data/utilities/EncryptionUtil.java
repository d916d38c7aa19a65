/*
 * Encrypts and decrypts strings with Spring Security's Encryptors.text, using a password from the
 * EncryptionConfiguration bean, which BeanUtil fetches on every call. encrypt makes a fresh random
 * salt for each value and stores it, hex-encoded, after a '|' following the ciphertext. decrypt
 * splits that apart and rebuilds an encryptor from the same password and salt, so it accepts only
 * the form encrypt produces. When encryption is disabled, both methods return their input
 * unchanged.
 */
package com.nordeno.identity.data.utilities;

import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.configurations.EncryptionConfiguration;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.crypto.keygen.BytesKeyGenerator;
import org.springframework.security.crypto.keygen.KeyGenerators;
import org.springframework.stereotype.Service;

@Service
public abstract class EncryptionUtil {

    public static String encrypt(String value) throws IdentityException {
        try {
            EncryptionConfiguration encryptionConfiguration = BeanUtil.getBean(EncryptionConfiguration.class);
            if (!encryptionConfiguration.isEnabled() || StringUtils.isEmpty(value)) {
                return value;
            }
            String encryptionSalt = generateSalt();
            TextEncryptor encryptor = Encryptors.text(encryptionConfiguration.getPassword(), encryptionSalt);
            String encryption = encryptor.encrypt(value);
            // Encryptors.text produces hex output, which never contains '|', so decrypt's split
            // recovers exactly the ciphertext and the salt.
            return encryption + '|' + encryptionSalt;
        } catch (Exception ex) {
            throw new IdentityException("Issue found during encryption", ex);
        }
    }

    public static String decrypt(String encrypted) throws IdentityException {
        try {
            EncryptionConfiguration encryptionConfiguration = BeanUtil.getBean(EncryptionConfiguration.class);
            if (!encryptionConfiguration.isEnabled() || StringUtils.isEmpty(encrypted)) {
                return encrypted;
            }
            String[] parts = StringUtils.split(encrypted, "|");
            // This check is inside the try, so its exception is wrapped again by the catch below.
            if (parts == null || parts.length != 2) {
                throw new IdentityException("There was an issue with the server credential.");
            }
            String encryptedData = parts[0];
            String salt = parts[1];
            TextEncryptor decryptor = Encryptors.text(encryptionConfiguration.getPassword(), salt);
            return decryptor.decrypt(encryptedData);
        } catch (Exception ex) {
            throw new IdentityException("Issue found during decryption: ", ex);
        }
    }

    private static String generateSalt() {
        // Sixteen random bytes become a 32-character hex string, the hex-encoded salt form that
        // Encryptors.text expects.
        BytesKeyGenerator generator = KeyGenerators.secureRandom(16);
        byte[] saltBytes = generator.generateKey();
        return bytesToHex(saltBytes);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument, %02x prints the unsigned value padded to two lowercase digits,
            // so -1 becomes "ff".
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

}
