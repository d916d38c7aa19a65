/*
 * Holds one operator token with its precedence and operand count. The constructor sets precedence
 * and count through the setters, and the class shares the ExpressionObject base type.
 */
package ObtaNex.ownExtension.Expression;

public class Operator extends ExpressionObject {

	public Operator(String operator,int priority,int paramNum)
	{
		this.operator = operator;
		setPriority(priority);
		setParamNum(paramNum);
	}
	
	private String operator = null;
	
	private int priority = 0;
	
	private int paramNum = 0;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getParamNum() {
		return paramNum;
	}

	public void setParamNum(int paramNum) {
		this.paramNum = paramNum;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	
}
