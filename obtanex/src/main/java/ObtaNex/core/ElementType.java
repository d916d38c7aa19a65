/*
 * Lists four kinds of view element as fixed constants.
 */
package ObtaNex.core;

public enum ElementType {
	VIEWCOMPONENT,
	VIEWCONTAINER,
	NAVIATIONFLOW,
	VIEWELEMENTEVENT;
}
