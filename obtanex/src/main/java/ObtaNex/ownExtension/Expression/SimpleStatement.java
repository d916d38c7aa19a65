/*
 * Parses one line of statement text into an executable statement and runs it either concretely or
 * as Z3 expressions. getSimpleStatement finds the first assignment operator outside quotes, splits
 * the text into a left target and a right expression, and passes both to the private constructor.
 * The constructor classifies the statement and binds the assignment target to a parameter. execute
 * evaluates the right side and writes the combined value as a string into per-thread parameter
 * maps held by Statement, while executeforZ3 appends symbolic expressions to the state's
 * stored-parameter lists. Both depend on Statement's maps already being registered under the
 * current thread's name before construction and execution.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.core.PrimitiveType;
import ObtaNex.core.UmlElement;
import ObtaNex.extension.IFMLParameter;

import com.microsoft.z3.Expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Instances come only from getSimpleStatement. statementType stays at its NORMAL default exactly
 * for assignments, because only the constructor's non-assignment branch picks another type.
 */
public class SimpleStatement extends Statement {
	
	/*-------------------------------------------
	 * fields
	 * --------------------------------------------*/
	/** 简单表达式语句本身的表达式 */
	private Expression simpleExpression = null; // 该简单语句的表达式
	
	/** 该简单语句是否为赋值语句（简单语句的本质） */
	private boolean isEvaluation = true;
	
	/** 
	 * 该简单语句的类型，包括普通赋值语句（NORMAL），return语句（RETURN），
	 * 跳出循环语句（BREAK），继续循环语句（CONTINUE），自增自减语句（AUTOINCRE，AUTODECRE），
	 * 函数调用语句（METHOD）
	 * */
	private SimpleStatementType statementType = SimpleStatementType.NORMAL;

	/*-------------------------------------------
	 * field-construct
	 * --------------------------------------------*/
	private static String[] evaluationSymbolList = { "=", "+=", "-=", "*=", "/=", "%=", "&=",
			"|=", "^=", "<<=", ">>=", ">>>=" }; // 不含双等号的赋值符号们

	/**
	 * Set for every assignment, including one whose target resolves to an existing parameter, so
	 * getFinalReurn can switch on it whenever paramPoint is non-null.
	 */
	private String evaluationSymbol = null; // 该简单语句的赋值符号（若非赋值语句是null）
	
	/*-------------------------------------------
	 * field-execute
	 * --------------------------------------------*/
	/** 简单语句所在的函数（存于某个map中）的参数（有type） */
	private IFMLParameter evaluationParam = null; // 带类型声明的赋值语句新建的局部变量参数（否则为null）
	/** 该简单语句同其所在函数（map）对应下标的参数 */
	private IFMLParameter paramPoint = null; // 该简单语句赋值时，应该引用的函数局部变量参数，如 int i =0 ===> i

	/**
	 * <br>功能说明：获取SimpleStatement
	 */
	public static SimpleStatement getSimpleStatement(String statementStr) {
		// 首先看statementStr是否为赋值语句
		if (statementStr == null || "".equals(statementStr)) {
			// Null or empty input yields no statement at all, so callers must handle a null
			// result.
			return null;
		}
		statementStr = statementStr.trim();

		boolean isEvaluation = false; // 是否为赋值语句
		// Index of the '=' that ends the operator; the right-hand side starts just after it.
		int endNum = 0; // 赋值符号所在数组下标
		// Index where the matched operator begins; the left-hand side is everything before it.
		int startNum = 0; // 赋值符号开始数组下标
		String evaluationSymbol = null; // 赋值语句所用赋值符号
		
		if (statementStr.contains("=")) {// 包含赋值符号，进行可能性筛选，若可能为赋值则深度判断是否为赋值
			int quotationMarkNums = 0; // 单引号个数
			int doubleQuotationMarkNums = 0; // 双引号个数
			// Scans left to right and stops at the first assignment operator found outside quotes,
			// so in a = b += c only the leading = counts.
			for (int num = 0; num < statementStr.length(); num++) {
				
				if (statementStr.charAt(num) == '"') {
					if (quotationMarkNums % 2 == 0) { // 若不在单引号内
						// A quote preceded by a single backslash is escaped and not counted, while
						// a doubled backslash before it leaves the quote real.
						if (!(num >= 2 && statementStr.charAt(num - 1) == '\\'
								&& statementStr.charAt(num - 2) != '\\')) {// 注：非倒数第一，二个不为转义字符
							doubleQuotationMarkNums++;
						}
					}
				} else if (statementStr.charAt(num) == '\'') {
					// Single quotes count only outside a double-quoted literal, just as double
					// quotes count only outside single quotes.
					if (doubleQuotationMarkNums % 2 == 0) {
						if (!(num >= 2 && statementStr.charAt(num - 1) == '\\'
								&& statementStr.charAt(num - 2) != '\\')) {// 注：非倒数第一，二个不为转义字符
							quotationMarkNums++;
						}
					}
				}

				// Both counts being even means the scan is outside every literal, so an '=' inside
				// "a=b" or '=' is ignored.
				if ((doubleQuotationMarkNums % 2 == 0)
						&& (quotationMarkNums % 2 == 0)) { // 注意，统计最外层，防止双引号
															// 单引号里的=
															// 影响
					// the '=' of ==, !=, <= and >= compares and assigns nothing
					boolean isCompare = statementStr.startsWith("==", num) || (num >= 1 && "=!<>".indexOf(statementStr.charAt(num - 1)) >= 0
							&& !statementStr.startsWith("<<=", num - 2) && !statementStr.startsWith(">>=", num - 2));
					// isCompare covers the first '=' of ==, and any '=' after =, !, < or >, except
					// when that < or > ends <<= or >>= (which also covers >>>=). So i <= n assigns
					// nothing, while in x <<= 2 the '=' still counts.
					if (statementStr.charAt(num) == '=' && !isCompare) {
						// 获得赋值语句符号，并摘要出来
						for (int i = evaluationSymbolList.length - 1; i >= 0; i--) {
							startNum = num - evaluationSymbolList[i].length() + 1; // 赋值符号开始位置
							if (startNum >= 0 && evaluationSymbolList[i]
									.equals(statementStr.substring(startNum,
											num + 1))) { // 赋值符号是evaluationSymbolList[i]
								evaluationSymbol = evaluationSymbolList[i];

								isEvaluation = true; // 已不是普通语句
								endNum = num; // 等号的数组下标位置，用于后面截取右边
								break; // 跳出符号匹配循环
							}
						}
					}
				}
				if (isEvaluation) {
					break;// 跳出外层字符循环
				}
			}
		}
		if (!isEvaluation) {// 若无赋值符号，则不是赋值语句
			// With no operator, the whole trimmed text becomes the right side and the left side is
			// null; the constructor reads left only in its assignment branch.
			return new SimpleStatement(isEvaluation, null, null, statementStr); // null表示无赋值符号即无赋值左边。注意，上行的右边事实是statementStr整体
		} else {

			// For x >>>= 2 this passes left x and right " 2"; the right side keeps its leading
			// space until the constructor or expression parser handles it.
			return new SimpleStatement(isEvaluation, evaluationSymbol,
					statementStr.substring(0, startNum).trim(),
					statementStr.substring(endNum + 1, statementStr.length()));
		}

	}

	/** 私有构造函数，原则上只生成赋值简单语句的赋值变量（还有赋值类型）
	 */
	private SimpleStatement(boolean isEvaluation, String evaluationSymbol,
			String left, String right) {
		this.isEvaluation = isEvaluation;

		// The first matching test decides the type, so return i++ is RETURN, foo(i++) is AUTOINCRE
		// because ++ is searched anywhere in the text, and text containing both ++ and -- is
		// AUTOINCRE.
		if (!isEvaluation) {// 若无赋值符号，则不是赋值语句（注意，此时为普通语句，evaluationParam（参数）为null）
			right = right.trim();
			if ("continue".equals(right)) {
				statementType = SimpleStatementType.CONTINUE;
			} else if ("break".equals(right)) {
				statementType = SimpleStatementType.BREAK;
			} else if (right.startsWith("return ") || right.equals("return")) {
				// Drops the six letters of return, leaving the returned expression, or an empty
				// string for a bare return.
				right = right.substring(6, right.length());
				statementType = SimpleStatementType.RETURN;
			} else if (right.contains("++")) {
				statementType = SimpleStatementType.AUTOINCRE;
			} else if (right.contains("--")) {
				statementType = SimpleStatementType.AUTODECRE;
			} else {
				statementType = SimpleStatementType.METHOD;
			}
			simpleExpression = Expression.getExpressionWithBrackets(right);
		} else {
			// 赋值left
			// 1 左边的变量修饰符（只处理int,boolean, float, string，array（不考虑二维变量）五种）
			this.evaluationSymbol = evaluationSymbol;

			// 2 获得右表达式，就是本类语句的表达式
			Expression rightExpression = Expression
					.getExpressionWithBrackets(right);
			simpleExpression = rightExpression;

			// 3.获得左表达式参数（临时变量（常规位置）或函数参数的类型）
			// 3.1 初步获得有无类型
			String typeName = null;
			// Only these prefixes followed by a space count as declarations. Integer and Boolean
			// are normalised to int and boolean so they share one UML type with their primitive
			// forms.
			if (left.startsWith("String ")) {
				typeName = "String";
			} else if (left.startsWith("int ") || left.startsWith("Integer ")) {
				typeName = "int";
			} else if (left.startsWith("boolean ") || left.startsWith("Boolean ")) {
				typeName = "boolean";
			} else if (left.startsWith("float ")) {
				typeName = "float";
			} else if (left.startsWith("array ")) {
				typeName = "array";
			} else {
				String name = left.trim();

				// 3.2 获取函数参数
				Thread nowThread = Thread.currentThread();
				// Both maps are looked up by the current thread's name, so they must be registered
				// for this thread before parsing, or the loops below have no map to iterate.
				Map<IFMLParameter, String> tempParamList = Statement.tempParamLists
						.get(nowThread.getName());
				Map<IFMLParameter, String> stateParamList = Statement.stateParamLists
						.get(nowThread.getName());
				// State parameters are searched before temporary ones, so a name present in both
				// binds to the state parameter. Returning here leaves evaluationParam null, since
				// no new variable is declared.
				for (IFMLParameter param : stateParamList.keySet()) {
					if (name.equals(param.getName())) {
						paramPoint = param;
						return;
					}
				}
				for (IFMLParameter param1 : tempParamList.keySet()) {
					if (name.equals(param1.getName())) {
						paramPoint = param1;
						return;
					}
				}
			}

			// 3.3 赋值，考虑是否有umlList，若没有，则新建
			if (typeName != null) {
				// Takes everything after the first space, so int i gives i.
				String paramName = left.substring(left.indexOf(' '));
				paramName = paramName.trim();

				boolean hasUmlElement = false; // 记录本局部变量是否已有umlElement（供参数使用）
				// The shared UML list is reused so that every declaration of one type gets the
				// same element; a type missing from the list is created and appended below for
				// later statements to find.
				List<UmlElement> umlList = Statement.getUmlList();
				for (UmlElement e : umlList) {
					// Names compare case-insensitively, and int also matches an element named
					// integer.
					if (typeName.equalsIgnoreCase(e.getName())
							|| (typeName.equals("int") && "integer"
									.equalsIgnoreCase(e.getName()))) {
						hasUmlElement = true;
						// 3.3.1 赋值见
						evaluationParam = new IFMLParameter(null, paramName,
								0, null, null);
						evaluationParam.setType(e);
						break;
					}
				}
				if (!hasUmlElement) {
					// 3.3.2 新建
					UmlElement newBasicType = new PrimitiveType(typeName,
							typeName, null);
					umlList.add(newBasicType);
					evaluationParam = new IFMLParameter(null, paramName, 0,
							null, null);
					evaluationParam.setType(newBasicType);
				}

				Thread nowThread = Thread.currentThread();
				Map<IFMLParameter, String> tempParamList = Statement.tempParamLists
						.get(nowThread.getName());
				// The new local starts with a null value in this thread's temporary map; the
				// lookup uses IFMLParameter's equals and hashCode.
				if (!tempParamList.containsKey(evaluationParam)) {
					tempParamList.put(evaluationParam, null);
				}

				paramPoint = evaluationParam;
			} // 否则直接跳过（paramPoint仍为null）
		}
	}

	@Override
	public Object execute() {
		
		// Records under the thread's name that a return ran, even when there is no expression to
		// evaluate.
		if (statementType == SimpleStatementType.RETURN) {
			Statement.hasReturns.put(Thread.currentThread().getName(), true);

			if(simpleExpression==null){
				return null;
			}
			return simpleExpression.getResult();
		} else if (statementType == SimpleStatementType.NORMAL) {// 执行赋值语句
			if (simpleExpression != null) {
				Object temp = simpleExpression.getResult();
				if (paramPoint != null) {
					// Compound operators combine the stored value with the new result; for = the
					// result passes through unchanged.
					temp = getFinalReurn(
							temp);
					
					Thread nowThread = Thread.currentThread();
					Map<IFMLParameter, String> tempParamList = Statement.tempParamLists
							.get(nowThread.getName());
					Map<IFMLParameter, String> stateParamList = Statement.stateParamLists
							.get(nowThread.getName());

					// The value goes to the state map only if that map already holds a non-null
					// value for the target, otherwise to the temporary map. It is stored as text,
					// so 5 becomes "5" and a null result becomes "null".
					if (stateParamList.get(paramPoint) != null) {
						stateParamList.put(paramPoint, temp + "");
					} else {// tempParamList.get(paramPoint)!=null
						tempParamList.put(paramPoint, temp + "");
					}
				}
			}
		} else if (statementType == SimpleStatementType.AUTODECRE || statementType == SimpleStatementType.AUTOINCRE
				|| statementType == SimpleStatementType.METHOD) {
			// 执行自增自减语句
			if (simpleExpression != null) {
				// 执行表达式
				simpleExpression.getResult();
			}
		}
		// CONTINUE and BREAK do nothing here and return null like the other types; they are told
		// apart only through getStatementType.
		return null;
	}

	/**
	 * Symbolic counterpart of execute that works on the Z3 context and stored-parameter lists in
	 * state instead of the thread maps. The StatementResult carries true only on the RETURN path;
	 * every other statement gives false and null.
	 */
	public StatementResult executeforZ3(StatementState state, String returnID) {
		if (statementType == SimpleStatementType.RETURN) {
			Expr expr = null;
			if (simpleExpression != null) {
				// An unknown-valued return marks the whole state unknown and yields a Z3
				// expression, and a known one yields the concrete result. Any other IsUnknown
				// value, or a missing expression, yields null instead of a StatementResult.
				if (simpleExpression.getIsUnknown() == IsUnknown.TRUE) {
					state.isUnKnown = true;
					expr = simpleExpression.getResultExp(state.nowCtx,
							state.hasStoredParameters, state.inputMapping,
							null);
					return new StatementResult(true, expr);
				} else if (simpleExpression.getIsUnknown() == IsUnknown.FALSE) {
					return new StatementResult(true, simpleExpression.getResult());
				} else {
					return null;
				}
			} else {
				return null;
			}

		} else if (statementType == SimpleStatementType.NORMAL) {// 执行赋值语句
			if (simpleExpression != null && paramPoint != null) {
				// 1 首先设置当前语句的参数属性
				IFMLParameter IFMLParam = this.paramPoint;
				// The target's unknown flag is overwritten on every assignment, so it reflects
				// only the latest right side.
				if (simpleExpression.getIsUnknown() == IsUnknown.TRUE) {
					IFMLParam.setIsUnknown(true);
				} else {
					IFMLParam.setIsUnknown(false);
				}

				// 2 执行表达式，并将其结果追加到当前函数局部参数的表达式列表中
				Map<IFMLParameter, List<Expr>> hasStoredParameters = state.hasStoredParameters;
				// Each parameter keeps an ordered list of assigned expressions. The list is
				// created on the first assignment, and each later one appends, so the last element
				// is the newest value.
				List<Expr> exprs = hasStoredParameters.get(IFMLParam);
				if (exprs == null) {
					exprs = new ArrayList<Expr>();
					hasStoredParameters.put(IFMLParam, exprs);
				}
				Expr expr = simpleExpression.getResultExp(state.nowCtx,
						hasStoredParameters, state.inputMapping, this.paramPoint);
				exprs.add(expr);
			}
			
		} else if (statementType == SimpleStatementType.AUTODECRE
				|| statementType == SimpleStatementType.AUTOINCRE
				|| statementType == SimpleStatementType.METHOD) {// 执行函数或自增自减语句
			// Builds the expression only for its effect; the result is discarded.
			if (simpleExpression != null) {
				// 执行表达式
				simpleExpression.getResultExp(state.nowCtx,
						state.hasStoredParameters, state.inputMapping,
						this.paramPoint);
			}
		}
		return new StatementResult(false, null);
	}

	/**
	 * <br>功能说明：赋值语句最后的值获得
	 */
	private Object getFinalReurn(Object result) {
		// Combines the target's current stored value with the new result according to
		// evaluationSymbol and returns the value to store.
		Object finalResult = result;

		Thread nowThread = Thread.currentThread();
		Map<IFMLParameter, String> tempParamList = Statement.tempParamLists
				.get(nowThread.getName());
		Map<IFMLParameter, String> stateParamList = Statement.stateParamLists
				.get(nowThread.getName());

		// The current value is read from the state map first and the temporary map second. The
		// numeric branches parse it, so it must hold a number in text form, and parsing a missing
		// value throws.
		String originResult = stateParamList.get(paramPoint);
		if (originResult == null) {
			originResult = tempParamList.get(paramPoint);
		}

		switch (evaluationSymbol) {
		case "=":
			break;

		case "+=":
			// TODO:判断，考虑改资料（此处获得公共量）(注：String的+=也在此处进行转换)
			String referenceType = paramPoint.getTypeName();
			ResultType resultType = simpleExpression.getType();

			// String takes precedence: if the declared type is string or the expression yields
			// STRING, ab += c gives abc. Otherwise 3 += 2 gives 5 as an int, or 5.0 when the type
			// is double or float.
			if ("string".equalsIgnoreCase(referenceType)
					|| ResultType.STRING == resultType) {
				finalResult = originResult + "" + result; // 转型
			} else if ("double".equalsIgnoreCase(referenceType)
					|| "float".equalsIgnoreCase(referenceType)
					|| ResultType.DOUBLE == resultType) {
				finalResult = Double.parseDouble(originResult)
						+ Double.parseDouble(result + "");
			} else {
				finalResult = Integer.parseInt(originResult)
						+ Integer.parseInt(result + "");
			}
			// 实际应分string，数字，布尔进行规定
			break;
		case "-=":

			// Double arithmetic is used when the target is declared double or float or the
			// expression yields DOUBLE; otherwise both sides are parsed as int.
			boolean isReferenceDouble = "double"
					.equalsIgnoreCase(paramPoint.getTypeName())
					|| "float".equalsIgnoreCase(paramPoint.getTypeName());
			boolean isResultDouble = simpleExpression.getType() == ResultType.DOUBLE;
			if (isReferenceDouble || isResultDouble) {
				finalResult = Double.parseDouble(originResult)
						- Double.parseDouble(result + "");
			} else {
				finalResult = Integer.parseInt(originResult)
						- Integer.parseInt(result + "");
			}
			break;
		case "*=":
			isReferenceDouble = "double".equalsIgnoreCase(paramPoint.getTypeName())
					|| "float".equalsIgnoreCase(paramPoint.getTypeName());
			isResultDouble = simpleExpression.getType() == ResultType.DOUBLE;
			if (isReferenceDouble || isResultDouble) {
				finalResult = Double.parseDouble(originResult) * Double.parseDouble(result + "");
			} else {
				finalResult = Integer.parseInt(originResult) * Integer.parseInt(result + "");
			}
			break;
		case "/=":
			isReferenceDouble = "double".equalsIgnoreCase(paramPoint
					.getTypeName())
					|| "float".equalsIgnoreCase(paramPoint.getTypeName());
			isResultDouble = simpleExpression.getType() == ResultType.DOUBLE;
			if (isReferenceDouble || isResultDouble) {
				finalResult = Double.parseDouble(originResult)
						/ Double.parseDouble(result + "");
			} else {
				// The int path truncates, so 7 /= 2 stores 3, and a zero divisor throws
				// ArithmeticException. The double path gives 3.5, and Infinity for a zero divisor.
				finalResult = Integer.parseInt(originResult)
						/ Integer.parseInt(result + "");
			}
			break;

		case "%=":
			// TODO:判断，考虑改资料
			isReferenceDouble = "double".equalsIgnoreCase(paramPoint
					.getTypeName())
					|| "float".equalsIgnoreCase(paramPoint.getTypeName());
			isResultDouble = simpleExpression.getType() == ResultType.DOUBLE;
			if (isReferenceDouble || isResultDouble) {
				finalResult = Double.parseDouble(originResult)
						% Double.parseDouble(result + "");
			} else {
				finalResult = Integer.parseInt(originResult)
						% Integer.parseInt(result + "");
			}
			// 实际应分string，数字，布尔进行规定
			break;
		case "&=":
			// TODO:判断，考虑改资料
			if ("boolean".equalsIgnoreCase(paramPoint.getTypeName())) {
				finalResult = Boolean.parseBoolean(originResult)
						& Boolean.parseBoolean(finalResult + "");
			} else {
				finalResult = Integer.parseInt(originResult)
						& Integer.parseInt(finalResult + "");
			}
			break;
		case "|=":
			if ("boolean".equalsIgnoreCase(paramPoint.getTypeName())) {
				finalResult = Boolean.parseBoolean(originResult)
						| Boolean.parseBoolean(finalResult + "");
			} else {
				finalResult = Integer.parseInt(originResult)
						| Integer.parseInt(finalResult + "");
			}
			break;
		case "^=":
			// TODO:判断，考虑改资料
			if ("boolean".equalsIgnoreCase(paramPoint.getTypeName())) {
				finalResult = Boolean.parseBoolean(originResult)
						^ Boolean.parseBoolean(finalResult + "");
			} else {
				finalResult = Integer.parseInt(originResult)
						^ Integer.parseInt(finalResult + "");
			}
			break;
		case ">>=":
			// TODO:判断，考虑改资料
			finalResult = Integer.parseInt(originResult)
					>> Integer.parseInt(finalResult + "");
			break;
		case "<<=":
			// TODO:判断，考虑改资料
			finalResult = Integer.parseInt(originResult)
					<< Integer.parseInt(finalResult + "");
			break;
		case ">>>=":
			// The unsigned shift fills with zeros, so -8 >>>= 1 gives 2147483644.
			finalResult = Integer.parseInt(originResult)
					>>> Integer.parseInt(finalResult + "");
			break;
		// Not reached from parsing, since evaluationSymbol always comes from evaluationSymbolList
		// and every entry has its own case.
		default:
			break;
		}
		return finalResult;
	}
	
	public SimpleStatementType getStatementType() {
		return statementType;
	}

	public Expression getSimpleExpression() {
		return simpleExpression;
	}
}
