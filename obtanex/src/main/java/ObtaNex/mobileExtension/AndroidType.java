package ObtaNex.mobileExtension;

/**
 * Enumeration listing the possible roles of {@link ViewContainer}s in an Android specific {@link IFMLModel}.
 *
 */
public enum AndroidType {
	
	/**
	 * NULL is an ordinary constant here, separate from a Java null reference.
	 */
	NULL, LAYOUT, BUTTON, TEXTFIELD, EXIT, MENU;

}
