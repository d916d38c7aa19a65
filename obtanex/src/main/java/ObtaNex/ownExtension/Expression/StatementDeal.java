/*
 * Groups a starting statement, an ordered list of expressions and a return identifier in one
 * holder with public fields.
 */
package ObtaNex.ownExtension.Expression;

import java.util.List;

public class StatementDeal {
	//要执行分解的从语句集第一个语句
	public Statement statement=null;
	//需要执行的顺序队列
	public List<Expression> order=null;
	//返回的公共返回值
	public String returnID=null;
	
	public StatementDeal(Statement statement,List<Expression> order,String returnID){
		this.statement=statement;
		this.order=order;
		this.returnID=returnID;
	}
}
