package fr.brarivan.ocp.license.token.common;

import java.util.List;
import java.util.Objects;

/**
 * The contract's products.
 */
public class Products {
	/**
	 * All the products and their enabled features.
	 */
	private List<Product> products;

	public Products() {
		// For serialization purposes
	}

	/**
	 * The list is required non-null; an empty list is allowed and yields a contract with no
	 * products.
	 */
	public Products(List<Product> products) {
		this.products = Objects.requireNonNull(products);
	}

	public List<Product> getProducts() {
		return products;
	}
}
