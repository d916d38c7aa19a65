/*
 * Empty common supertype, which Operator extends.
 */
package ObtaNex.ownExtension.Expression;

public class ExpressionObject {

}
