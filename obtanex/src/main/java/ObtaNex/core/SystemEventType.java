/*
 * The three system event kinds that SystemEvent maps its type strings onto.
 */
package ObtaNex.core;

public enum SystemEventType {
	TIME,SPECIALCONDITION,ACTIONCOMPLETION
}
