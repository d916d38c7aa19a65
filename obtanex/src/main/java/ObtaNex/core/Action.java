/*
 * Holds an action's expression in two forms: the raw text given to the constructor, and an
 * Expression object that starts null and is set only through its setter. Nothing in this class
 * derives one form from the other.
 */
package ObtaNex.core;

import java.util.List;

public class Action extends ViewElement{
	protected Expression javaExpression = null;
	protected String expressionStr = null;

	public Action(String id, String name, int interId, String expressionStr, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
		this.expressionStr = expressionStr;
	}

	public Expression getJavaExpression() {
		return javaExpression;
	}
	public void setJavaExpression(Expression javaExpression) {
		this.javaExpression = javaExpression;
	}
	public String getExpressionStr() {
		return expressionStr;
	}
	public void setExpressionStr(String expressionStr) {
		this.expressionStr = expressionStr;
	}

	
}
