package fr.brarivan.ocp.license.token.common;

/**
 * The quantity part in the contract. Number of issued licenses.
 */
public class Quantity {
	/**
	 * The number of issued licenses associated to this token.
	 */
	private int count;

	public Quantity() {
		// For serialization purposes
	}

	/**
	 * The count is stored as given; zero and negative values are not rejected.
	 */
	public Quantity(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
