package ObtaNex.mobileExtension;

/**
 * Enumeration listing the possible types of {@link Action}s in an Android specific {@link IFMLModel}.
 *
 */
public enum MobileActionType {

	/**
	 * DEFAULT is the fallback used by MobileAction for any type string it does not recognise.
	 */
	DEFAULT, CAMERA, MICROPHONE;

}
