/*
 * Produces a user key by pairing the license key from LicenseKeyReader with this machine's host
 * identifier, serializing both as JSON, RSA-encrypting that JSON with an embedded public key, and
 * printing the ciphertext as Base64 on standard output. All work happens in main; when no license
 * key is found, nothing is printed.
 */
package fr.brarivan.ocp.license.userkey.generator;

import fr.brarivan.ocp.license.common.LicenseKeyReader;
import fr.brarivan.ocp.license.userkey.common.UserKeyEnvelope;
import fr.brarivan.ocp.license.userkey.common.UserKeyInput;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;

import tools.jackson.databind.ObjectMapper;

public class UserKeyGenerator {
    // Builds the user key JSON, encrypts it with the public key
    // and prints the result as Base64

    // Public key used to encrypt the UserKeyEnvelope json object
    private static final String publicKeyBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnNbHdQZ2c/ILHpNr+eV6iSz6TcGiN0LV2JghZ7KAlo5lEvHSNCq5zF5RxXdERfukjPUed2M3zeAUhFU/TFUZIEkbac72caKSnU88dqV/nvu2kfXE+93FIzSlHKU7xe0EeHTqxHwC2k/CmLpFWkdG1yaT5T44D96uT0bGTyMJCSKUXZpg0Xw9BawJySBoJIrWva8Q1JdWU0Dn16DnvGc7SndB/rrD48JlNIub8HmZOhMrw7MDJSBS7bIwhMrTTjfGPqnt6AI0qrc4t+XmQ+3eJEfEENPVXnPHMDD7CR6XpCzEwghtFMTVCSXQTHU6+j1QTIEFp9hK25zYqjJ5eQ5VoQIDAQAB";
    /**
     * PKCS#1 v1.5 padding caps the plaintext at the modulus length in bytes minus 11, so the
     * serialized JSON must stay below that size or doFinal throws.
     */
    private static final String cipherTransformation = "RSA/ECB/PKCS1Padding";
    private static final String keyAlgorithm = "RSA";

    public static void main(String[] args) {
        ObjectMapper objectMapper = new ObjectMapper();
        Optional<String> licenseKey = new LicenseKeyReader().readLicenseKey();
        // Read the host id
        String hostId = new HostIdentifier().getHostId();
        if (licenseKey.isPresent()) {
            String key = licenseKey.get();
            UserKeyEnvelope envelope = new UserKeyEnvelope(new UserKeyInput(hostId, key));
            try {
                String json = objectMapper.writeValueAsString(envelope);

                // The decoded bytes are a DER X.509 SubjectPublicKeyInfo structure, which is the
                // format X509EncodedKeySpec expects.
                byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyBase64);
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
                PublicKey publicKey = KeyFactory.getInstance(keyAlgorithm).generatePublic(keySpec);

                // Encrypt data with public key
                Cipher cipher = Cipher.getInstance(cipherTransformation);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                // getBytes() uses the platform default charset, so non-ASCII text in the host id
                // or key may encode differently across machines.
                byte[] encryptedJson = cipher.doFinal(json.getBytes());

                // RSA ciphertext is always as long as the modulus, so the printed Base64 length is
                // the same on every run.
                String userKey = Base64.getEncoder().encodeToString(encryptedJson);
                System.out.println(userKey);
            } catch (Exception e) {
                // Any failure only prints a stack trace to standard error, so standard output
                // stays empty.
                e.printStackTrace();
            }
        }
    }
}
