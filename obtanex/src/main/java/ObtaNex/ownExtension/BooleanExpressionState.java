/*
 * Three-valued state: TRUE, FALSE, or a third DEFAULT value.
 */
package ObtaNex.ownExtension;

public enum BooleanExpressionState {
	TRUE,
	FALSE,
	DEFAULT
}
