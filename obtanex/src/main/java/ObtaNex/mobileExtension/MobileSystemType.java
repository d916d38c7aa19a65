package ObtaNex.mobileExtension;

/**
 * Enumeration listing the possible types of {@link SystemEvent}s in an Android specific {@link IFMLModel}.
 *
 */
public enum MobileSystemType {

	/**
	 * Constant names are used exactly as spelled by the MobileSystemEvent mappings; renaming them
	 * breaks those references.
	 */
	DEFAULT, BATTREY, STORAGE, SENSOR, CONECTION, 
	CONECTION_WIFI, NOTIFICATION;

}
