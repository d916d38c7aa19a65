/*
 * The three parameter directions: in, out, or both.
 */
package ObtaNex.core;

public enum ParameterDirection {
	IN,OUT,INOUT;
}
