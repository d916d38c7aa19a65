package fr.brarivan.ocp.license.token.common;

/**
 * The License Token holds the parameters of a license: its owner, the number of
 * issued licenses, the validity period, the products and their enabled
 * features, the token lifetime and additional attributes.
 */
public class LicenseToken {
	/**
	 * The license version format. Defaults to "1.0".
	 */
	private String version = "1.0";

	/**
	 * The owner of the product.
	 */
	private Owner owner;

	/**
	 * The number of issued licenses associated to this token.
	 */
	private Quantity quantity;

	/**
	 * The validity period of the token. It should not be used before the
	 * specified notbefore date, and it cannot be used after the specified
	 * notafter date.
	 */
	private Validity validity;

	/**
	 * The products and their enabled features.
	 */
	private Products products;

	/**
	 * The token lifetime.
	 */
	private LicenseDuration lifetime;

	/**
	 * Attributes of the token.
	 */
	private Attributes attributes;

	/**
	 * Only this constructor leaves every part null; the version field still gets its "1.0" default
	 * because field initializers run in both constructors.
	 */
	public LicenseToken() {
		// For serialization purposes
	}

	/**
	 * Unlike the part classes, this constructor applies no null checks, so any part may be null
	 * and callers of the getters must allow for that.
	 */
	public LicenseToken(Owner owner, Quantity quantity, Validity validity, Products products, LicenseDuration lifetime,
			Attributes attributes) {
		super();
		this.owner = owner;
		this.quantity = quantity;
		this.validity = validity;
		this.products = products;
		this.lifetime = lifetime;
		this.attributes = attributes;
	}

	/**
	 * Returns "1.0" unless deserialization overwrote the field, since no constructor sets it.
	 */
	public String getVersion() {
		return version;
	}

	public Owner getOwner() {
		return owner;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public Validity getValidity() {
		return validity;
	}

	public Products getProducts() {
		return products;
	}

	public LicenseDuration getLifetime() {
		return lifetime;
	}

	public Attributes getAttributes() {
		return attributes;
	}

}
