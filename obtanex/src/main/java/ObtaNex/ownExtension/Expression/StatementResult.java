/*
 * Mutable pair of a flag telling whether execution reached a return and the value produced. Both
 * are set by the constructor and can be changed with setters.
 */
package ObtaNex.ownExtension.Expression;

public class StatementResult {
	//是否已经执行完返回
	private boolean isReturn=false;
	//返回值
	private Object content=null;
	public StatementResult(boolean isReturn,Object content){
		this.isReturn=isReturn;
		this.content=content;
	}
	public boolean isReturn() {
		return isReturn;
	}
	public void setReturn(boolean isReturn) {
		this.isReturn = isReturn;
	}
	public Object getContent() {
		return content;
	}
	public void setContent(Object content) {
		this.content = content;
	}
}
