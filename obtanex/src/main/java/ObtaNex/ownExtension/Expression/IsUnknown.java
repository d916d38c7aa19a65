package ObtaNex.ownExtension.Expression;

/**
 * Three-valued result for a condition that cannot always be decided.
 */
public enum IsUnknown {
	TRUE,//确定正确
	FALSE,//确定错误
	UNKNOWN//无法判断
}
