package ObtaNex.mobileExtension;

/**
 * Enumeration listing the possible roles of {@link MobileComponent}s in an Android specific {@link IFMLModel}.
 *
 */
public enum MobileComponentType {

	/**
	 * DEFAULT comes last, so ordinal positions of the other constants shift if a constant is
	 * inserted before it.
	 */
	BUTTON, TEXT, IMAGE, ICON, MOBILECOMPONENT, MOBILESYSTEMCOMPONENT,
	DEFAULT;

}
