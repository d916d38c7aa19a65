/*
 * Models an if/else-if chain as ordered pairs of a condition and its statement list. execute runs
 * only the first branch whose condition yields "true", and the search method finds a return
 * statement by its value, descending into nested chains.
 */
package ObtaNex.ownExtension.Expression;

import java.util.LinkedHashMap;
import java.util.List;

public class IfStructure extends Statement{

	//key是if的条件（返回一个boolean）,value是list，表示条件为true的话则执行这里面的语句
	private LinkedHashMap<Expression,List<Statement>> ifList = null;

	public IfStructure(){}
	
	public IfStructure(LinkedHashMap<Expression,List<Statement>> allList)
	{
		this.ifList = allList;
	}
	
	public LinkedHashMap<Expression,List<Statement>> getIfList() {
		return ifList;
	}

	public void setIfList(LinkedHashMap<Expression,List<Statement>> ifList) {
		this.ifList = ifList;
	}
	
	/**
	 * Walks the branches in insertion order and returns the first RETURN SimpleStatement whose
	 * executed value matches chosenId, ignoring case. Other statement kinds are skipped, and null
	 * means no match.
	 */
	@SuppressWarnings("rawtypes")
	public Statement getSpecialStatementFromIfStructure(String chosenId)
	{
		if(ifList != null)
		{
			for(Expression e:ifList.keySet())
			{
				List<Statement> temp = ifList.get(e);
				if(temp != null && !temp.isEmpty())
				{
					for(int i=0;i<temp.size();i++)
					{
						if(temp.get(i) instanceof SimpleStatement)
						{
							SimpleStatement temp2 = (SimpleStatement)temp.get(i);
							if(SimpleStatementType.RETURN == temp2.getStatementType())
							{
								if(chosenId.equalsIgnoreCase(temp2.execute()+""))
								{
									return temp2;
								}
							}
						}
						else if(temp.get(i) instanceof IfStructure)
						{
							IfStructure temp2 = (IfStructure)temp.get(i);
							Statement result = temp2.getSpecialStatementFromIfStructure(chosenId);
							if(result != null)
							{
								return result;
							}
						}
					}
				}
			}
			
			return null;
		}
		else
		{
			return null;
		}
	}
	
	@SuppressWarnings("rawtypes")
	public Object execute() {
	    
		for(Expression ifstr:ifList.keySet())
		{
			Object temp = ifstr.getResult();
			if(temp != null)
			{
				if("true".equals(temp+""))
				{
					List<Statement> innerList = ifList.get(ifstr);
					Object result = null;
					for(int i=0;i<innerList.size();i++)
					{
						result = (innerList.get(i)).execute();
						// Stops at once when the per-thread flag in hasReturns, keyed by thread
						// name, is set, and passes that statement's result up.
						if(hasReturns.get(Thread.currentThread().getName()))
						{
							return result;
						}
					}
					// Branches after the first true one are never evaluated.
					break;
				}
			}
		}
		
		return null;
	}

	/**
	 * Casting 4.23 to int truncates, so this prints 4.
	 */
	public static void main(String[] arg)
	{
		double a = 4.23;
		
		int b = (int)a;
		
		System.out.println(b);
	}
	
}
