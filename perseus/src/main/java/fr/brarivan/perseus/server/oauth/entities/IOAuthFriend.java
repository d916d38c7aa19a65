package fr.brarivan.perseus.server.oauth.entities;

/**
 * Keeps remote friend data, such as names, keys, secrets and root services URIs
 *
 */
public interface IOAuthFriend {

	/**
	 * Expected values for getType, telling OAuth-1 friends from basic-authentication ones.
	 */
	public static final String OAUTH1_FRIEND_TYPE = "OAUTH1";

	/**
	 * Type values are compared as plain strings, so other values are not rejected here.
	 */
	public static final String BASIC_FRIEND_TYPE = "BASIC";

	/**
	 * @return the secret
	 */
	String getSecret();

	/**
	 * @param secret the secret to set
	 */
	void setSecret(String secret);

	/**
	 * @return the key
	 */
	String getKey();

	/**
	 * @param key the key to set
	 */
	void setKey(String key);

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @param name the name to set
	 */
	void setName(String name);

	/**
	 * @return the rootServicesURI
	 */
	String getRootServicesURI();

	/**
	 * @param rootServicesURI the rootServicesURI to set
	 */
	void setRootServicesURI(String rootServicesURI);

	/**
	 * @return the type
	 */
	String getType();

	/**
	 * @param type the type to set
	 */
	void setType(String type);
}
