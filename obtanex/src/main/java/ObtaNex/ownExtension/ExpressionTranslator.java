/*
 * Finds inputs that let a sequence of navigation flows pass its guard expressions. For each flow
 * in turn, dealWithExpressionsWithZ3 maps the flow's input fields onto every live StatementState,
 * then runs each expression through newExecutePossiblePaths, a depth-first walk that forks a state
 * at each condition whose value is unknown and records that condition as a Z3 constraint.
 * Statement and Expression hold the current parameter maps in static fields, so
 * setExpAndStateParam must run on a state before its statements do.
 */
package ObtaNex.ownExtension;

import ObtaNex.core.ActionEvent;
import ObtaNex.core.ActivationExpression;
import ObtaNex.core.InteractionFlowExpression;
import ObtaNex.core.NavigationFlow;
import ObtaNex.core.UmlClass;
import ObtaNex.core.UmlElement;
import ObtaNex.extension.Field;
import ObtaNex.extension.IFMLParameter;
import ObtaNex.ownExtension.Expression.Expression;
import ObtaNex.ownExtension.Expression.ExpressionPathsResult;
import ObtaNex.ownExtension.Expression.IfStructure;
import ObtaNex.ownExtension.Expression.IsUnknown;
import ObtaNex.ownExtension.Expression.SimpleStatement;
import ObtaNex.ownExtension.Expression.Statement;
import ObtaNex.ownExtension.Expression.StatementResult;
import ObtaNex.ownExtension.Expression.StatementState;
import ObtaNex.tools.CaseGenerator;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ExpressionTranslator {
	private List<UmlElement> umlElementList = null;
	private StepState state = null;
	private Map<IFMLParameter,String> stateParamList = null;
	private Map<IFMLParameter,String> tempParamList = null;
	/**
	 * Each entity in teshuList1 is replaced by the character at the same index in teshuList2; the
	 * ampersand entity must stay last.
	 */
	private static String[] teshuList1 = {"&quot;","&lt;","&amp;"};
	private static String[] teshuList2 = {"\"","<","&"};
	
	
	/**
	 * Besides storing its arguments, the constructor pushes the state's parameter map and a fresh
	 * temporary map into static fields of Statement and Expression, so later statements see the
	 * newest translator's maps.
	 */
	public ExpressionTranslator(StepState state, List<UmlElement> umlElementList){
		this.state = state;
		stateParamList = state.getParameterField();
		this.umlElementList = umlElementList;
		tempParamList = new HashMap<IFMLParameter,String>();
		Statement.init(umlElementList);
		Expression.setParam(stateParamList, tempParamList);
		Statement.setParam(stateParamList, tempParamList);
	}
	
	/**
	 * Shared parameters with ids -1 and -2, typed Integer and marked as known by the static block
	 * that follows.
	 */
	public static IFMLParameter WAITTIME = new IFMLParameter(null,"WAITTIME",-1,null,null);
	public static IFMLParameter CHOSELIST = new IFMLParameter(null,"CHOSELIST",-2,null,null);
	static{
		UmlClass intclass = new UmlClass(null,"Integer",null);
		WAITTIME.initIsUnknown(false);
		WAITTIME.setType(intclass);
		CHOSELIST.initIsUnknown(false);
		CHOSELIST.setType(intclass);
	}
	
	
	/**
	 * 此函数为子函数，完成java形式的表达式的翻译
	 * @param expression
	 * @return
	 */
	public String translateJavaExpression(ObtaNex.core.Expression expression){
		// Returns the value of the unescaped body as text, or null when the expression, its body
		// or the evaluation result is null.
		String statementStr = firstDealing(expression);
		if(statementStr != null){
			Object result = Statement.getValueofAll(statementStr);
			if(result != null) return result+"";
		}
		return null;
	}

	public ExpressionPathsResult dealWithExpressionsWithZ3(List<ExpForFlow> expressionPaths){
		// With no flows to check, succeed at once with empty maps and the current version.
		if(expressionPaths.isEmpty()){
			int version = StepState.getOverallVersion();
			return new ExpressionPathsResult(true,new HashMap<Field,String>(),new HashMap<Integer,Object>(),new HashMap<Integer,Object>(),version,new HashMap<IFMLParameter,String>());
		}
		boolean isFirst = true;
		List<StatementState> possibleStates = new ArrayList<StatementState>();
		int version = StepState.getOverallVersion();
		// Copied, so states built from it cannot change StepState's initial map.
		Map<IFMLParameter,String> nowOne = new HashMap<IFMLParameter,String>(StepState.getInitParamField());
		StatementState initState = new StatementState(nowOne,new HashMap<IFMLParameter,String>());
		initState.setExpAndStateParam();
		Thread nowThread = Thread.currentThread(); nowThread.getName();
		IFMLParameter.initUnknownMap();
		// order is the input position passed to initInputMapping and writeGeneralParam.
		int order = 0; int index = 0;
		for(index = 0;index<expressionPaths.size();index++){
			ExpForFlow expressionPath = expressionPaths.get(index);
			List<Field> newInputs = getInputField(expressionPath.flow);
			if(!isFirst){
				for(int i =0;i<possibleStates.size();i++){
					possibleStates.get(i).initInputMapping(newInputs,order);
					possibleStates.get(i).resetGeneralParam();
				}
			}else{
				initState.initInputMapping(newInputs,order);
				initState.resetGeneralParam();
			}
			if(!expressionPath.exps.isEmpty()){
				for(ObtaNex.core.Expression expression : expressionPath.exps){
					String body = firstDealing(expression); String returnID = null;
					if(body == null) continue;
					// The value the statements must return: the literal true for activation
					// expressions, the flow id for interaction-flow ones, and null for any other
					// kind, meaning no particular return is required.
					if(expression instanceof ActivationExpression){
						returnID = "true";
					}else if(expression instanceof InteractionFlowExpression){
						returnID = expressionPath.flow.getId();
					}
					List<Statement> statements = Statement.getStatementListWithComplex(null, body);
					//深度优先算法
					if(possibleStates.isEmpty()){
						// No live states: on the first expression this is the start, so explore
						// from initState; later it means every path has failed, so the rest of
						// this flow's expressions are skipped.
						if(isFirst){
							Stack<List<Statement>> statementStack = new Stack<List<Statement>>();
							statementStack.push(statements);
							Stack<Integer> indexStack = new Stack<Integer>();
							indexStack.push(0);
							newExecutePossiblePaths(initState,statementStack,indexStack,returnID,possibleStates,order);
							isFirst = false;
							continue;
						}else{
							break;
						}
					}
					// New states are appended after the nowSize old ones, so the loop bound is
					// fixed before the loop starts.
					int nowSize = possibleStates.size();
					for(int i = 0;i<nowSize;i++){
						Stack<List<Statement>> statementStack = new Stack<List<Statement>>();
						statementStack.push(statements);
						Stack<Integer> indexStack = new Stack<Integer>();
						indexStack.push(0);
						possibleStates.get(i).setExpAndStateParam();
						newExecutePossiblePaths(possibleStates.get(i),statementStack,indexStack,returnID,possibleStates,order);
					}
					//移除已处理过的旧状态，只保留新产生的状态
					for(int i = 0 ;i<nowSize;i++){
						// Drops the old states from the front. Example: 2 old states each yielding
						// 3 make a list of 8; removing index 0 twice leaves the 6 new ones.
						possibleStates.remove(0);
					}
				}
			}
			// If the first flow has no usable expressions, initState becomes the only live state
			// so later flows can extend it.
			if(isFirst){
				possibleStates.add(initState);
				isFirst = false;
			}
			// Flows triggered by an ActionEvent do not advance order, so the next flow maps its
			// inputs at the same position.
			if(!(expressionPath.flow.getTriggerElement() instanceof ActionEvent)){
				order++;
			}
		}
		Map<Field,String> inputs = null; Map<Integer,Object> waitTimes = null;
		Map<Integer,Object> choseList = null;
		boolean isOk = false; StatementState finalState = null;
		// Takes the first state in list order that yields inputs: states with symbolic constraints
		// are solved by Z3, known ones need no inputs, and a null answer moves on to the next
		// state.
		for(int i = 0 ; i<possibleStates.size();i++){
			StatementState nowState = possibleStates.get(i);
			if(nowState.isUnKnown == true){
				inputs = nowState.getInputFromZ3();
			}else
				inputs = new HashMap<Field,String>();
			if(inputs == null) continue;
			else{ isOk = true; finalState = nowState; waitTimes = nowState.waitTime; choseList = nowState.choseList;
				inputs.putAll(nowState.randomInput);
				break;
			}
		}
		// If no state qualifies, isOk is false and all three maps are null.
		ExpressionPathsResult result = new ExpressionPathsResult(isOk,inputs,waitTimes,choseList,version,null);
		if(finalState != null) {
			result.finalStateParamList = finalState.stateParamList;
		}
		initState.nowCtx.close();
		return result;
	}
	
	private List<Field> getInputField(NavigationFlow nextFlow){
		return CaseGenerator.getInputFlowMap().get(nextFlow);
	}
	
	/**
	 * Walks the statements depth-first with two parallel stacks, one of statement lists and one of
	 * the next index in each, handling one statement per call and recursing; states that reach a
	 * valid end are appended to possibleStates.
	 */
	private void newExecutePossiblePaths(StatementState nowState,Stack<List<Statement>> statementStack,
			Stack<Integer> indexStack,String returnID,List<StatementState> possibleStates,int order){
		List<Statement> statementList = statementStack.peek();
		int index = indexStack.peek();
		Statement newStatement = statementList.get(index);
		if(newStatement instanceof SimpleStatement){
			StatementResult result = ((SimpleStatement)newStatement).executeforZ3(nowState,returnID);
			// A return ends the path here, and the state is kept only if the returned value fits
			// returnID; a non-null return while returnID is null drops it.
			if(result.isReturn()){
				//仍旧是可以验证的
				if(result.getContent()==null&&returnID==null){
					possibleStates.add(nowState);
				}else if(returnID!=null){
					if(result.getContent() instanceof Expr){
						// A symbolic return is kept on condition that Z3 can make it equal
						// returnID.
						nowState.constraints.add(nowState.nowCtx.mkEq((Expr)result.getContent(), nowState.nowCtx.mkString(returnID)));
						nowState.isUnKnown = true;
						possibleStates.add(nowState);
					}else{
						// A concrete return is compared as text, so a Boolean true matches the
						// literal true.
						if((result.getContent()+"").equals(returnID)){
							possibleStates.add(nowState);
						}
					}
				}
				nowState.writeGeneralParam(order);
				return;
			}
		}else if(newStatement instanceof IfStructure){
			// Branches are tried in order; unPassedExps collects the negation of each symbolic
			// condition already passed, because later branches and the fall-through run only when
			// those conditions are false.
			LinkedHashMap<Expression,List<Statement>> ifList = ((IfStructure)newStatement).getIfList();
			//这一部分指的是运行某些条件后的状态其路径已经不可走，下面的几种路径则可以从这往下走
			List<Expr> unPassedExps = new ArrayList<Expr>();
			for(Expression exp : ifList.keySet()){
				// A known false condition is skipped; a known true one takes its branch and ends
				// the search, since later branches cannot run.
				if(IsUnknown.FALSE == exp.getIsUnknown()){
					Object result = exp.getResult();
					if("true".equals(result) || (result instanceof Boolean && (boolean)result) == true){
						List<Statement> tempStatements = ifList.get(exp);
						Stack<List<Statement>> newStatementStack = new Stack<List<Statement>>();
						Stack<Integer> newIndexStack = new Stack<Integer>();
						// Copying the stacks lets each branch resume on its own; setting the
						// copied top index to index+1 makes the walk continue after the if once
						// the branch ends.
						for(int i = 0; i<statementStack.size();i++){
							newStatementStack.push(statementStack.get(i));
							newIndexStack.push(indexStack.get(i));
						}
						newIndexStack.set(newIndexStack.size()-1,index+1);
						newStatementStack.push(tempStatements);
						newIndexStack.push(0);
						nowState.constraints.addAll(unPassedExps);
						nowState.isUnKnown |= !unPassedExps.isEmpty();
						newExecutePossiblePaths(nowState,newStatementStack,newIndexStack,returnID,possibleStates,order);
						//既然走了，其他的应该都忽略
						return;
					}
				}else{
					// The condition is built on nowState before the clone, so the branch and the
					// paths after it both hold the inputs it names.
					Expr expr = exp.getResultExp(nowState.nowCtx,nowState.hasStoredParameters,nowState.inputMapping,null);
					// The clone follows this branch under the earlier negations plus this
					// condition, while nowState moves on to the next branch with this condition's
					// negation added.
					StatementState newState = (StatementState)nowState.clone();
					newState.setExpAndStateParam();
					newState.isUnKnown = true;
					newState.constraints.addAll(unPassedExps);
					//添加这个路径过去的约束
					newState.constraints.add(expr);
					unPassedExps.add(newState.nowCtx.mkNot((BoolExpr)expr));
					List<Statement> newStatements = ifList.get(exp);
					Stack<List<Statement>> newStatementStack = new Stack<List<Statement>>();
					Stack<Integer> newIndexStack = new Stack<Integer>();
					for(int i = 0; i<statementStack.size();i++){
						newStatementStack.push(statementStack.get(i));
						newIndexStack.push(indexStack.get(i));
					}
					newIndexStack.set(newIndexStack.size()-1,index+1);
					newStatementStack.push(newStatements);
					newIndexStack.push(0);
					// This recursion binds the static maps to the clone, so nowState rebinds them
					// to itself before the next branch.
					newExecutePossiblePaths(newState,newStatementStack,newIndexStack,returnID,possibleStates,order);
					//如果剩下的是没有检查过的，就放回去重新填的
					nowState.setExpAndStateParam();
				}
			}
			// No branch was surely taken, so nowState falls through past the if and needs every
			// symbolic condition to be false.
			nowState.constraints.addAll(unPassedExps);
			nowState.isUnKnown |= !unPassedExps.isEmpty();
		}
		index++;
		indexStack.set(indexStack.size()-1, index);
		// Pops finished lists. Example: lists of sizes 2 and 1 with indexes 2 and 1 both pop,
		// which ends the walk.
		while(statementStack.size() >0){
			statementList = statementStack.peek(); index = indexStack.peek();
			if(index < statementList.size()){
				break;
			}else{
				statementStack.pop();
				indexStack.pop();
			}
		}
		if(statementStack.isEmpty()){
			// Running off the end is valid only when no return value is expected.
			if(returnID == null){
				nowState.writeGeneralParam(order);
				possibleStates.add(nowState);
			}
			return;
		}else{
			newExecutePossiblePaths(nowState,statementStack,indexStack,returnID,possibleStates,order);
			return ;
		}
	}
	
	/**
	 * Unescapes the body. Example: &amp;lt; becomes &lt; rather than <, because &amp; is replaced
	 * last.
	 */
	private String firstDealing(ObtaNex.core.Expression expression){
		String result = null;
		if(expression != null){
			result = expression.getBody();
			// A null body is handled like a null expression.
			if(result == null) return null;
			for(int i = 0 ; i<teshuList1.length;i++)
				result = result.replaceAll(teshuList1[i], teshuList2[i]);
			return result;
		}else return result;
	}
}
