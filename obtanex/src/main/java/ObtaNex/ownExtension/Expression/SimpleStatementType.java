package ObtaNex.ownExtension.Expression;

/** 简单语句的类型 */
public enum SimpleStatementType {
	/** 普通赋值或函数调用 */
	NORMAL,
	/** return语句 */
	RETURN, 
	/** continue语句 */
	CONTINUE, 
	/** break语句 */
	BREAK, 
	/** 自增语句 */
	AUTOINCRE, 
	/** 自减语句 */
	AUTODECRE,
	/** 纯函数语句 */
	METHOD
}
