package ObtaNex.ownExtension.Expression;

//表达式的结果类型分别有，任意类型，还有不能参与运算或比较的字段，比如ClObject类型，String类型，Boolean类型（只能跟Boolean类型比较），数值类型（double，int，long，float等）（数值和其他非数值类型比较也没有意义，默认false）
public enum ExpressionType {
	EXPRESSION,//任意地方元素的表达式的类型
	STRING,//表达式的结果是String
	BOOLEAN,//表达式的结果是boolean
	INT,//表达式的结果是int（int还有long,short等）
	DOUBLE,//表达式的结果是double（double还有float等）
	REFERENCE,//表达式的结果是工程拥有的类型，比如搜索图书返回的list
	CLASS//表达式的结果是一些任意类
}
