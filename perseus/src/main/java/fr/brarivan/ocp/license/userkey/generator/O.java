package fr.brarivan.ocp.license.userkey.generator;

/**
 * The user key generator under the name the server's shutdown hook calls.
 */
public class O extends UserKeyGenerator {
}
