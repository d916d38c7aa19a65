package fr.brarivan.ocp.license.token.common;

import java.util.List;
import java.util.Objects;

/**
 * The Product with its name and enabled features.
 */
public class Product {
	private String name;

	private List<String> features;

	public Product() {
		// For serialization purposes
	}

	/**
	 * Name and feature list must both be non-null; an empty feature list is accepted.
	 */
	public Product(String name, List<String> features) {
		this.name = Objects.requireNonNull(name);
		this.features = Objects.requireNonNull(features);
	}

	public String getName() {
		return name;
	}

	public List<String> getFeatures() {
		return features;
	}
}
