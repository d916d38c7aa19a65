package ObtaNex.mobileExtension;

/**
 * Enumeration listing the possible roles of {@link ViewComponentPart}s in an Android specific {@link IFMLModel}.
 *
 */
public enum MobileComponentPartType {

	/**
	 * Declares no constants, so values() returns an empty array.
	 */
	;

}
