package fr.brarivan.perseus.server.oauth.entities;

/**
 * Persisted consumer application record with key, name, trust flags and secret.
 */
public interface IOAuthConsumer {

	/**
	 * @return the consumerKey
	 */
	String getKey();

	/**
	 * @param consumerKey the consumerKey to set
	 */
	void setKey(String consumerKey);

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @param name the name to set
	 */
	void setName(String name);

	/**
	 * @return the provisional
	 */
	boolean isProvisional();

	/**
	 * @param provisional the provisional to set
	 */
	void setProvisional(boolean provisional);

	/**
	 * @return the trusted
	 */
	boolean isTrusted();

	/**
	 * @param trusted the trusted to set
	 */
	void setTrusted(boolean trusted);

	/**
	 * @return the consumerSecret
	 */
	String getEncodedSecret();

	/**
	 * @param consumerSecret the consumerSecret to set
	 */
	void setEncodedSecret(String consumerSecret);

}
