package ObtaNex.ownExtension.Expression;

public enum ReturnType {
  RETURN,//返回
  CONTINUE//继续执行
}
