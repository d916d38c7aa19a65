/*
 * Holds the state of one symbolic execution path: a Z3 context, the accumulated constraints, the
 * parameter values, and the Z3 expressions recorded for each parameter. Cloning deep-copies every
 * collection but shares the Z3 context, so branching paths can add rules to a common context
 * without disturbing each other's maps. initInputMapping registers the inputs for a step:
 * solver-driven inputs get order-tagged clones, and the rest get random values at once.
 * getInputFromZ3 solves the constraints and writes the model values back into getInput,
 * stateParamList, waitTime and choseList. setExpAndStateParam binds this state's maps to the
 * current thread for Expression and Statement.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.extension.Field;
import ObtaNex.extension.IFMLParameter;
import ObtaNex.extension.IFMLSlot;
import ObtaNex.mobileExtension.other.ProcessField;
import ObtaNex.ownExtension.ExpressionTranslator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//语句运行到目前的状态
public class StatementState implements Cloneable{
	//当前过程中的上下文，因为克隆以及合并的关系，不能在局部修改，但可以加规则。
	public Context nowCtx=null;
	
    /**
     * Current parameter values as strings; after solving, getInputFromZ3 overwrites entries with
     * model values.
     */
    public Map<IFMLParameter, String> stateParamList=null;
	public Map<IFMLParameter, String> tempParamList=null;
	//记录在表达式中已经设定的变量。
    public Map<IFMLParameter, List<Expr>> hasStoredParameters=null;
    //条件是否带有未知参数执行
  	public boolean isUnKnown=false;
  	/**
  	 * Each entry is cast to BoolExpr when solving, so only boolean expressions may be added.
  	 */
  	public List<Expr> constraints=null;
    
	/**
	 * Maps each original input Field to its clones, one added per call of initInputMapping with a
	 * given order.
	 */
	public Map<Field, List<Field>> inputMapping=null;
	
	/**
	 * getInputFromZ3 solves only while this is false.
	 */
	private boolean hasSloved=false;
	/**
	 * Assigned only when the constraints are satisfiable, so it stays null until a satisfiable
	 * solve happens.
	 */
	public Map<Field, String> getInput=null;
	
	//主要用于传输时间信息等
	public Map<Integer,Object> waitTime=null;
	//主要用于传输选择信息（每个请求按一位方式来保存可选择列表中每个请求是否存在），0为第一个有效请求，1为第二个有效请求，以此推类
	public Map<Integer,Object> choseList=null;
	
	//另外选取的随机路线记录
	public Map<Field, String> randomInput=null;
	/**
	 * A fresh state gets its own new Z3 context and empty collections. The two parameter maps are
	 * kept by reference, not copied.
	 */
	public StatementState(Map<IFMLParameter, String> stateParamList,Map<IFMLParameter, String> tempParamList){
		nowCtx=new Context();
		hasStoredParameters=new HashMap<IFMLParameter, List<Expr>>();
		constraints=new ArrayList<Expr>();
		inputMapping=new HashMap<Field, List<Field>>();
		waitTime=new HashMap<Integer,Object>();
		choseList=new HashMap<Integer,Object>();
		randomInput=new HashMap<Field, String>();
		this.stateParamList=stateParamList;
		this.tempParamList=tempParamList;
	}
	//复制构造，上下文与原状态共用
	public StatementState(StatementState oldOne){
		this.nowCtx=oldOne.nowCtx;
		this.isUnKnown=oldOne.isUnKnown;
		this.hasStoredParameters=new HashMap<IFMLParameter, List<Expr>>();
		for(IFMLParameter f:oldOne.hasStoredParameters.keySet())
		{
			this.hasStoredParameters.put(f, new ArrayList<Expr>(oldOne.hasStoredParameters.get(f)));
		}
		this.constraints=new ArrayList<Expr>(oldOne.constraints);		
		this.stateParamList=new HashMap<IFMLParameter, String>(oldOne.stateParamList);
		this.tempParamList=new HashMap<IFMLParameter, String>(oldOne.tempParamList);
		this.inputMapping=new HashMap<Field, List<Field>>();
		for(Field f:oldOne.inputMapping.keySet())
		{
			this.inputMapping.put(f, new ArrayList<Field>(oldOne.inputMapping.get(f)));
		}
		this.waitTime=new HashMap<Integer,Object>(oldOne.waitTime);
		this.choseList=new HashMap<Integer,Object>(oldOne.choseList);
		this.randomInput=new HashMap<Field, String>(oldOne.randomInput);
	}
	@Override
	public Object clone(){
		// Delegates to the copy constructor rather than Object.clone, so the Z3 context stays
		// shared.
		return new StatementState(this);
	}
	/**
	 * Sets both general parameters to "0", which writeGeneralParam treats as no value to record.
	 */
	public void resetGeneralParam(){
		stateParamList.put(ExpressionTranslator.WAITTIME,"0");
		stateParamList.put(ExpressionTranslator.CHOSELIST, "0");
	}
	/**
	 * Records the wait time and choice for step order. A symbolic value keeps its last recorded
	 * Expr for getInputFromZ3 to resolve later. A concrete value is parsed as an integer and
	 * skipped when it is "0"; for example, a WAITTIME of "5" stores 5 under order.
	 */
	public void writeGeneralParam(int order)
	{
		Object temp=null;
		//写入waitTime
		// the unknown flag is shared by the thread's states: only a state that set the value has it
		List<Expr> temp1=this.hasStoredParameters.get(ExpressionTranslator.WAITTIME);
		if(ExpressionTranslator.WAITTIME.isIsUnknown()&&temp1!=null)
		{
			//之前写入过waitTime
			//由于推演随机参数的原因，所以只会有最后一个Expr是需要获取的。
			this.waitTime.put(order, temp1.get(temp1.size()-1));
		}
		else
		{
			// Both keys must be present in stateParamList; resetGeneralParam puts them with "0".
			temp=this.stateParamList.get(ExpressionTranslator.WAITTIME);
			if(!temp.equals("0"))
				this.waitTime.put(order,Integer.parseInt((String) temp));
		}
		//写入choseList
		List<Expr> temp2=this.hasStoredParameters.get(ExpressionTranslator.CHOSELIST);
		if(ExpressionTranslator.CHOSELIST.isIsUnknown()&&temp2!=null)
		{
			//之前写入过choseList
			//由于推演随机参数的原因，所以只会有最后一个Expr是需要获取的。
			this.choseList.put(order, temp2.get(temp2.size()-1));
		}
		else
		{
			temp=this.stateParamList.get(ExpressionTranslator.CHOSELIST);
			if(!temp.equals("0"))
				this.choseList.put(order, Integer.parseInt((String) temp));
		}
	}
	
	
	/*
	 * 在初始化变量数组时调用
	 * 主要功能是生成所需参数输入对象。
	 * 同时，为了以后方便，就直接将其设定的值提前设定好
	 */
	public boolean initInputMapping(List<Field> inputs,int order){
		if(inputs==null||inputs.isEmpty())
			return false;
		for(int i=0;i<inputs.size();i++)
		{
			Field input=inputs.get(i);
			if(input.isNeedZ3())
			{
				List<Field> oneMap=inputMapping.get(input);
				if(oneMap==null)
				{
					oneMap=new ArrayList<Field>();
					inputMapping.put(input, oneMap);
				}
				Field newInput=(Field) input.clone();
				//在一条语句中，StatementState将负责其生成随机选择的工作，所以此时所有的input参数状态都为未知。
				input.setIsUnknown(true);
				newInput.setOrder(order);
				oneMap.add(newInput);
				this.hasStoredParameters.put(newInput, new ArrayList<Expr>());
			}
			else
			{
				//需要随机生成
				//判断是在已设参数配置处随机选择 ,还是真的需要随机，调用ProcessField
				if(input instanceof ProcessField)
				{
					Field newRandomInput=(Field) input.clone();
					newRandomInput.setOrder(order);
					int downBound=((ProcessField) input).getDownBounds();
					int upBound=((ProcessField) input).getUpBounds();
					// The value is truncated toward zero, so bounds 1 and 4 give 1, 2 or 3.
					String randomValue=(int)(downBound+(upBound-downBound)*Math.random())+"";
					randomInput.put(newRandomInput, randomValue);
					
					//设定此变量已经被设定值。
					input.setIsUnknown(false);
					stateParamList.put(input, randomValue);
				}
				else
				{
					List<IFMLSlot> availableValues=input.getAvailableChoice();
					Field newRandomInput=(Field) input.clone();
					newRandomInput.setOrder(order);
					// Picks one available choice uniformly by index, so the choice list must not
					// be empty.
					String randomValue=availableValues.get((int)(availableValues.size()*Math.random())).getName();
					randomInput.put(newRandomInput, randomValue);
					
					//设定此变量已经被设定值。
					input.setIsUnknown(false);
					stateParamList.put(input, randomValue);
				}
			}
		}
		return true;
	}
	
	
	
	
	/**
	 * Adds every constraint to a new solver and, if they are satisfiable, reads the model. A Field
	 * with an index other than -1 takes the model value of its first recorded Expr into getInput.
	 * Another parameter found in stateParamList takes the value of its last Expr, overwriting its
	 * entry. Expr entries in waitTime and choseList are then replaced by their model strings.
	 */
	public Map<Field, String> getInputFromZ3() 
	{
		if(!hasSloved)
		{
			Solver solver=nowCtx.mkSolver();
			for(int i=0;i<constraints.size();i++)
			{
				solver.add((BoolExpr) constraints.get(i));
			}
			//如果可解
			if(Status.SATISFIABLE==solver.check())
			{
				//提供可选择列表
				getInput=new HashMap<Field, String>();
				//获取模型
				Model model=solver.getModel();
				
				
				//输出未变索引的变量
				for(Map.Entry<IFMLParameter, List<Expr>> entry:hasStoredParameters.entrySet())
				{
					//需要获取模型值的变量
					if(entry.getKey() instanceof Field&&((Field)entry.getKey()).getIndex()!=-1)
					{
						List<Expr> tempExpr=entry.getValue();
						if(tempExpr.size()==0)
							continue;
						//取第一个Expr的模型值作为输入值
						String temp=model.evaluate(entry.getValue().get(0), false).toString();
						
						//特殊处理：\x00替换-->将里面\x00的起始标记给清除掉
						if(temp.contains("\\x00"))
						{
							// Every literal \x00 sequence is removed, then a surrounding pair of
							// double quotes is stripped; a model string "ab" in quotes becomes ab.
							temp=temp.replace("\\x00", "");
						}
						//特殊处理:去掉首尾的双引号，为了之后处理统一。
						if(temp.startsWith("\"")&&temp.endsWith("\""))
						{
							temp=temp.substring(1, temp.length() - 1);
						}
						this.getInput.put((Field)entry.getKey(), temp);
					}
					else if(entry.getValue()!=null&&!entry.getValue().isEmpty()&&stateParamList.containsKey(entry.getKey()))
					{
						//更新一下非更新变量索引的变量
						List<Expr> tempExpr=entry.getValue();
						//直接取最后一个Expr的模型值
						String temp=model.evaluate(tempExpr.get(tempExpr.size()-1), false).toString();
						//特殊处理：\x00替换-->将里面\x00的起始标记给清除掉
						if(temp.contains("\\x00"))
						{
							temp=temp.replace("\\x00", "");
						}
						//特殊处理:去掉首尾的双引号，为了之后处理统一。
						if(temp.startsWith("\"")&&temp.endsWith("\""))
						{
							temp=temp.substring(1, temp.length() - 1);
						}
						this.stateParamList.put(entry.getKey(), temp);
					}
				}
				
				//更新wait
				for(Map.Entry<Integer,Object> entry:waitTime.entrySet())
				{
					if(entry.getValue() instanceof Expr)
					{
						String temp=model.eval((Expr) entry.getValue(), false).toString();
						entry.setValue(temp);
					}
				}
				
				for(Map.Entry<Integer,Object> entry:choseList.entrySet())
				{
					if(entry.getValue() instanceof Expr)
					{
						String temp=model.eval((Expr) entry.getValue(), false).toString();
						entry.setValue(temp);
					}
				}
			}
			
			// Clears the solver's assertions once this solve is done.
			solver.reset();
		}
		return getInput;
	}
	
	
	/**
	 * 实现本State的参数和表达式参数相关联
	 */
	public void setExpAndStateParam(){
		// Stores this state's maps under the current thread's name, so it must be called on the
		// thread that then evaluates expressions and statements.
		Expression.setParam(this.stateParamList,this.tempParamList);
		Statement.setParam(this.stateParamList, this.tempParamList);
	}
	/**
	 * Returns the raw stored string, not an entry of the waitTime map.
	 */
	public Object getWaitTime(){
		return this.stateParamList.get(ExpressionTranslator.WAITTIME);
	}
}
