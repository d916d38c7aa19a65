/*
 * Parses script text into statement objects, links them as parents, children and siblings, and
 * runs them one after another. Text is cut at semicolons that fall outside quotes; each piece
 * becomes a SimpleStatement. An accepted "if" instead becomes an IfStructure, whose branch bodies
 * are parsed again by the same method. Static maps keyed by the current thread's name hold the
 * return flag and the parameter maps, so several threads can each run their own script. init must
 * run first to create the return-flag map; setParam supplies the parameters; getValueofAll then
 * parses and executes.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.core.UmlElement;
import ObtaNex.extension.IFMLParameter;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//语句，暂时分为简单语句SimpleStatement和复杂语句IfStructure。
//每个语句包含的一条表达式或者嵌套的一条语句都由本语句分析后生成。
//每种语句类都有一个execute()函数用于执行本语句。
//并且，每个语句都存在子语句和父语句的概念，这主要是为了StatementState使用。
public class Statement
{
	//参数记录，如果具体执行过程记录，记得记录修改。
	protected static Map<String,Map<IFMLParameter, String>> stateParamLists=null;
	/**
	 * Per-thread temporary parameter map, keyed by thread name and filled by setParam alongside
	 * stateParamLists.
	 */
	protected static Map<String,Map<IFMLParameter, String>> tempParamLists=null;
	/**
	 * A single list shared by every thread; each call to init replaces it.
	 */
	protected static List<UmlElement> umlLists=null;
	/**
	 * Guards only the lazy creation of the two parameter maps in setParam.
	 */
	private static Lock lock=new ReentrantLock();
	/**
	 * Per-thread return flag keyed by thread name. getValueofAll clears it before a run and reads
	 * it after each top-level statement executes; a true value ends the run.
	 */
	protected static Map<String,Boolean> hasReturns=null;
	
	//本语句的父语句，子语句列表
	protected Statement parentStatement=null;
	//本语句的同级别语句
	protected Statement upSiblingStatement=null;
	protected Statement downSiblingStatement=null;
	protected List<Statement> childrenStatement=null;
	
	public Statement getParentStatement() {
		return parentStatement;
	}
	public void setParentStatement(Statement parentStatement) {
		this.parentStatement = parentStatement;
	}
	public List<Statement> getChildrenStatement() {
		return childrenStatement;
	}
	public void setChildrenStatement(List<Statement> childrenStatement) {
		this.childrenStatement = childrenStatement;
	}
	/**
	 * Creates the child list on the first add, so getChildrenStatement returns null until a child
	 * is added.
	 */
	public void addChildStatement(Statement childrenStatement) {
		if(this.childrenStatement==null)
		{
			this.childrenStatement=new LinkedList<Statement>();
		}
		this.childrenStatement.add(childrenStatement);
	}
	/**
	 * Must run before getValueofAll on any thread, because hasReturns is created only here. It
	 * also resets the calling thread's return flag to false.
	 */
	public static void init(List<UmlElement> umlLists) {
		Statement.umlLists=umlLists;
		
		String threadName=Thread.currentThread().getName();
		if(hasReturns==null)
		{
			hasReturns=new Hashtable<String, Boolean>();
		}
		hasReturns.put(threadName, false);
	}
	public static List<UmlElement> getUmlList(){
		return umlLists;
	}
	public Statement getUpSiblingStatement() {
		return upSiblingStatement;
	}
	public void setUpSiblingStatement(Statement upSiblingStatement) {
		this.upSiblingStatement = upSiblingStatement;
	}
	public Statement getDownSiblingStatement() {
		return downSiblingStatement;
	}
	public void setDownSiblingStatement(Statement downSiblingStatement) {
		this.downSiblingStatement = downSiblingStatement;
	}
	
	/**
	 * The base statement needs no state parameters; other statement types may answer differently.
	 */
	public boolean isNeedStateParam(){
		return false;
	}
	
	/**
	 * Parses the whole text with no parent and executes the top-level statements in order. It
	 * returns the result of the statement after which the thread's return flag is true. If no
	 * statement sets the flag, it returns null even though every statement ran.
	 */
	public static Object getValueofAll(String allStr)
	{
		String threadName=Thread.currentThread().getName();
		hasReturns.put(threadName, false);
		
		List<Statement> list=getStatementListWithComplex(null,allStr);
		Object result=null;
		for(int i=0;i<list.size();i++)
		{
			Statement nowState=list.get(i);
			result=nowState.execute();
			if(hasReturns.get(Thread.currentThread().getName()))
			{
				//已经触发return
				return result;
			}
		}
		return null;
	}
	/**
	 * Characters allowed just before an "if" for checkHasIf to accept it.
	 */
	private static char[] ifcharListLeft=new char[]{' ','(',';','}'};
	/**
	 * Characters allowed just after an "if".
	 */
	private static char[] ifcharListRight=new char[]{' ','('};
	/**
	 * This checks each "if" in the text in turn. It accepts one when the character before is a
	 * space, '(', ';' or '}' (or there is none), and the character after is a space or '(' (or
	 * there is none). For example, "diff;" is rejected, while "x;if(a)" and "diff;if(a)" are
	 * accepted.
	 */
	private static boolean checkHasIf(String text)
	{
		if(text.contains("if"))
		{
			//存在if
			int index=text.indexOf("if");
			boolean test1=false;
			// An "if" at the very start has no character before it, so the left side counts as
			// accepted.
			if(index>0)
			{
				for(int i=0;i<ifcharListLeft.length;i++)
				{
					if(text.charAt(index-1)==ifcharListLeft[i])
					{
						test1=true;
						break;
					}
				}
			}
			else
			{
				test1=true;
			}
			boolean test2=false;
			// An "if" that ends the text counts as accepted on the right side.
			if(index+2<text.length())
			{
				for(int i=0;i<ifcharListRight.length;i++)
				{
					if(text.charAt(index+2)==ifcharListRight[i])
					{
						test2=true;
						break;
					}
				}
			}
			else
			{
				test2=true;
			}
			// On a rejected match, the search resumes one character past the rejected "i". For
			// "diff;if(a)" the second call sees "ff;if(a)" and accepts the later "if".
			if(test1&&test2)
			{
				//满足if条件
				return true;
			}
			else
			{
				//不够成if，检查其后的if
				return checkHasIf(text.substring(index+1));
			}	
		}
		else
		{
			//不存在if
			return false;
		}
	}
	
	/**
	 * Whether the text, once trimmed, begins with the keyword "else", and not with a name that
	 * begins with those letters (such as "elsewhere").
	 */
	private static boolean startsWithElse(String text)
	{
		String temp=text.trim();
		// "else{" and "else if" pass because '{' and ' ' cannot be part of a Java identifier;
		// "elsewhere" fails on the 'w'.
		return temp.startsWith("else")&&(temp.length()==4||!Character.isJavaIdentifierPart(temp.charAt(4)));
	}

	/**
	 *返回存在多语句的语句块中一行内容的语句解析结果和其把包含多语句分解的语句列表。
	 *@param allStatementStr 当前被分析的语句。
	 * */
	public static List<Statement> getStatementListWithComplex(Statement parent,String allStatementStr)
	{
		String target=allStatementStr;
		List<Statement> list=new LinkedList<Statement>();
		Statement preStatement=null;
		//没有if结构时按简单语句处理
		if(!checkHasIf(target))
		{
			// Text with no accepted "if" anywhere is split only at semicolons.
			return getStatementListWithoutComplex(parent,allStatementStr);
		}
		//检查是否被""和''包围。
		int quotationMarkNums=0;
		int doubleQuotationMarkNums=0;
		int startNum=0;
		for(int num=0;num<target.length();num++)
		{
			if(target.charAt(num)=='"')
			{
				// A double quote counts only outside single quotes and when it is not escaped by
				// one backslash. A double backslash escapes the backslash itself, so a quote after
				// it still counts.
				if(quotationMarkNums%2==0&&(num<2||target.charAt(num-1)!='\\'||target.charAt(num-2)=='\\'))
				doubleQuotationMarkNums++;
			}
			else if(target.charAt(num)=='\'')
			{
				if(doubleQuotationMarkNums%2==0&&(num<2||target.charAt(num-1)!='\\'||target.charAt(num-2)=='\\'))
				quotationMarkNums++;
			}
			//不在""或''里面
			boolean isValid=quotationMarkNums%2==0&&doubleQuotationMarkNums%2==0;
			// An "if" outside quotes opens an if structure here only when checkHasIf accepts the
			// characters around it, so the letters inside a name such as "diff" do not.
			if(isValid&&'i'==target.charAt(num)&&num<=target.length()-2&&'f'==target.charAt(num+1)&&checkHasIf(target.substring(num>0?num-1:num,Math.min(num+3,target.length()))))
			{
				// These quote counters restart for the inner scan of the if structure.
				int innerQMNums=0;
				int innerDQMNums=0;
				//if结构
				IfStructure ifStatement=new IfStructure();
				// The LinkedHashMap keeps the branches in source order (if, then each else if,
				// then else) for the IfStructure.
				LinkedHashMap<Expression, List<Statement>> ifMap=new LinkedHashMap<Expression, List<Statement>>();
				//设置父子指针关系
				ifStatement.setParentStatement(parent);
				list.add(ifStatement);
				if(preStatement!=null)
				{
					preStatement.setDownSiblingStatement(ifStatement);
				}
				// The new structure is chained after the previous statement at the same level, so
				// siblings form a doubly linked list.
				ifStatement.setUpSiblingStatement(preStatement);
				preStatement=ifStatement;
				//分析if<>{},else<>{}结构
				//isIfExp为true,说明是if表达式判断
				boolean isIfExp=true;
				Expression ifExp=null;
				//isIfContent为true,说明是if内容
				boolean isIfContent=false;
				//有{}作为代码界定符
				boolean hasBigBracket=false;
				List<Statement> childStatement=null;
				//记录上一次内容起始记录位置
				int innerStartNum=num+2;
				//位于()中的层数
				int innerBracketNum=0;
				//位于{}中的层数
				int innerBigBracketNum=0;
				// The inner scan begins just after "if" and tracks parenthesis depth for the
				// condition and brace depth for the body. Breaking out of l1 leaves num on the
				// last consumed character, so the outer loop resumes after the whole structure.
				l1:
				for(int innerNum=num+2;innerNum<target.length();innerNum++)
				{
					char tempChar=target.charAt(innerNum);
					//判断是否在""和''内
					if(tempChar=='"')
					{
						if(innerQMNums%2==0&&(innerNum<2||target.charAt(innerNum-1)!='\\'||target.charAt(innerNum-2)=='\\'))
						innerDQMNums++;
					}
					else if(tempChar=='\'')
					{
						if(innerDQMNums%2==0&&(innerNum<2||target.charAt(innerNum-1)!='\\'||target.charAt(innerNum-2)=='\\'))
						innerQMNums++;
					}
					else if(innerDQMNums%2==0&&innerQMNums%2==0)
					{
						switch(tempChar)
						{
						case '(':
							//是表达式内容
							if(isIfExp)
							{
								//表达式内第一个(
								if(innerBracketNum==0)
								{
									// The condition's text starts after the first, outermost '('.
									innerStartNum=innerNum+1;
								}
								innerBracketNum++;
							}
							break;
						// When the outermost ')' closes, the text between it and the opening '('
						// is parsed as the condition, and the scan switches to the body. For
						// "if(a>(b))" the condition text is "a>(b)".
						case ')':
							//是表达式部分
							if(isIfExp)
							{
								//表达式内最后一个)
								if(1==innerBracketNum)
								{
									//表达式截取内容并进行分析
									ifExp=Expression.getExpressionWithBrackets(target.substring(innerStartNum, innerNum));
									//记录开始坐标
									innerStartNum=innerNum+1;
									//表达式判定完毕
									isIfExp=false;
									isIfContent=true;
								}
								innerBracketNum--;
							}
							break;
							//是子句结尾
						case ';':
							//既不在判断表达式也不在内容中，if结构结束
							if(!isIfContent&&!isIfExp)
							{
								// A ';' seen while outside both the condition and a body ends the
								// structure.
								num=innerNum;
								//跳出内容解析循环
								break l1;
							}
							//无{}的单条子语句
							if(isIfContent&&!isIfExp&&!hasBigBracket)
							{
								// A braceless body runs from just after the condition up to and
								// including this ';', so the recursive parse still finds a
								// terminated statement. For "if(a)x=1;else y=2;" the body is
								// "x=1;". Because "else" follows, the scan continues, and the else
								// body " y=2;" is taken the same way.
								childStatement=Statement.getStatementListWithComplex(ifStatement,target.substring(innerStartNum,innerNum+1));
								isIfContent=false;
								if(ifExp!=null)
								{
									ifMap.put(ifExp, childStatement);
								}
								// An else after the body keeps the structure open (a name beginning with "else" does
								// not); anything else ends it here.
								if(!startsWithElse(target.substring(innerNum+1)))
								{
									num=innerNum;
									//跳出内容解析循环
									break l1;
								}
							}
							break;
						case ' ':
							//空格不做处理
							break;
						case '{':
							//是代码内容
							if(isIfContent)
							{
								// Only the outermost '{' marks where the body starts; nested
								// braces just raise the depth.
								if(innerBigBracketNum==0)
								{
									hasBigBracket=true;
									innerStartNum=innerNum+1;
								}
								innerBigBracketNum++;
							}
							break;
						// At the '}' that matches the outermost '{', the braced text is parsed
						// recursively as the branch body. The structure then ends if the text ends
						// here or if no else keyword follows.
						case '}':
							//是代码内容
							if(isIfContent)
							{
								//内容内最后一个}
								if(1==innerBigBracketNum)
								{
									//无{}作为代码界定符
									hasBigBracket=false;
									//内容递归分析
									childStatement=getStatementListWithComplex(ifStatement,target.substring(innerStartNum,innerNum));
									//记录开始坐标
									innerStartNum=innerNum+1;
									//字句内容判断完毕
									isIfContent=false;
									if(ifExp!=null)
									{
										ifMap.put(ifExp, childStatement);
									}
									//最后语句末尾，直接退出
									if(innerNum==target.length()-1)
									{
										num=innerNum;
										break l1;
									}
									//判断之后语句必为else表达式外的其他语句（包括以else开头的变量名）
									if(!startsWithElse(target.substring(innerNum+1)))
									{
										num=innerNum;
										break l1;
									}
								}
								innerBigBracketNum--;
							}
							break;
						default:
							//判断isIfContent为false，表示其处于分析if的表达式和else的表达式.
							if(!isIfContent&&!isIfExp)
							{
								// Seven characters are needed to match "else if"; with fewer left,
								// the four-character check below is used instead.
								if(innerNum<=target.length()-7)
								{
									// For "else if", the 6 added here plus the loop step move past
									// "else if", so the next '(' opens a new condition at depth 0.
									String temp=target.substring(innerNum, innerNum+7);
									//如果为else if
									if(temp.equals("else if"))
									{
										//截取后迭代到 "else if " 的制表符的"e"的上一位
										innerNum+=6;
										//内容为判断表达式而非else表达式
										isIfExp=true;
									}
									else if(temp.startsWith("else"))
									{
										// An else branch is stored under the expression returned
										// by Expression.getTrueExpression(). The 3 added here plus
										// the loop step place the scan just past the keyword.
										ifExp=Expression.getTrueExpression();
										//迭代到 "else " 的制表符的上一位
										innerNum+=3;
										// A braceless else body starts right after the keyword.
										innerStartNum=innerNum+1;
										isIfContent=true;
									}
								}
								else if(innerNum<=target.length()-4)
								{
									String temp=target.substring(innerNum, innerNum+4);
									//如果为else,迭代到 "else" 的制表符前的"e"
									if(temp.startsWith("else"))
									{
										innerNum+=3;
										innerStartNum=innerNum+1;
										ifExp=Expression.getTrueExpression();
										isIfContent=true;
									}
								}
							}
							break;
						}
					}
					//到达结尾，记录位置
					if(innerNum==target.length()-1)
					{
						// If the text runs out before a terminating break, num moves to the last
						// character so the outer loop ends too.
						num=target.length()-1;
					}
				}
				startNum=num+1;
				ifStatement.setIfList(ifMap);
			}
			//检查是否分号，存在分号则代表语句结束
			else if(isValid&&';'==target.charAt(num))
			{
				// The statement text runs from the previous boundary up to, but not including, the
				// ';'. Text after the last ';' never becomes a statement. A null result is not
				// linked, but the start still moves past the ';'.
				SimpleStatement newStatement=SimpleStatement.getSimpleStatement(target.substring(startNum, num));
				if(newStatement!=null)
				{
					list.add(newStatement);
					newStatement.setParentStatement(parent);
					if(preStatement!=null)
					{
						preStatement.setDownSiblingStatement(newStatement);
					}
					newStatement.setUpSiblingStatement(preStatement);
					preStatement=newStatement;
				}
				startNum=num+1;
			}
		}
		return list;
	}
	/**
	 *获取简单语句列表
	 *@param allStatementStr 当前被分析的语句。
	 * */
	public static List<Statement> getStatementListWithoutComplex(Statement parent,String allStatementStr)
	{
		// Same splitting as the quote-aware path above, but a quote character is never itself
		// treated as a split point and "if" is not detected. Trailing text without a ';' is
		// dropped.
		List<Statement> list=new LinkedList<Statement>();
		String target=allStatementStr;
		//检查是否被""和''包围。
		int quotationMarkNums=0;
		int doubleQuotationMarkNums=0;
		int startNum=0;
		Statement preStatement=null;
		for(int num=0;num<target.length();num++)
		{
			if(target.charAt(num)=='"')
			{
				if(quotationMarkNums%2==0&&(num<2||target.charAt(num-1)!='\\'||target.charAt(num-2)=='\\'))
				doubleQuotationMarkNums++;
			}
			else if(target.charAt(num)=='\'')
			{
				if(doubleQuotationMarkNums%2==0&&(num<2||target.charAt(num-1)!='\\'||target.charAt(num-2)=='\\'))
				quotationMarkNums++;
			}
			else
			{
				//不在""或''里面
				boolean isValid=quotationMarkNums%2==0&&doubleQuotationMarkNums%2==0;
				if(isValid&&target.charAt(num)==';')
				{
					SimpleStatement newStatement=SimpleStatement.getSimpleStatement(target.substring(startNum, num));
					if(newStatement!=null)
					{
						list.add(newStatement);
						if(preStatement!=null)
						{
							preStatement.setDownSiblingStatement(newStatement);
						}
						newStatement.setUpSiblingStatement(preStatement);
						preStatement=newStatement;
						newStatement.setParentStatement(parent);
					}
					
					startNum=num+1;
				}
			}
		}
		return list;
	}
	
	/**
	 * The lock covers only the lazy creation of the two maps. Both given maps are then stored
	 * under the current thread's name, replacing any earlier entry for that thread.
	 */
	public static void setParam(Map<IFMLParameter, String> stateParamList,Map<IFMLParameter, String> tempParamList)
	{
		lock.lock();
		try
		{
			if(stateParamLists==null)
			{
				stateParamLists=new Hashtable<String,Map<IFMLParameter, String>>();
			}
			if(tempParamLists==null)
			{
				tempParamLists=new Hashtable<String,Map<IFMLParameter, String>>();
			}
		}
		finally
		{
			lock.unlock();
		}
		Thread nowThread=Thread.currentThread();
		stateParamLists.put(nowThread.getName(), stateParamList);
		tempParamLists.put(nowThread.getName(), tempParamList);
	}
	
	/*
	 * 执行函数，返回值为结果。
	 */
	public Object execute()
	{
		// The base statement does nothing and yields null.
		return null;
	}
}
