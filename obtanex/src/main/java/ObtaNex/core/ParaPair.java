package ObtaNex.core;

import ObtaNex.extension.IFMLParameter;

/**
 * One parameter binding of a flow: the value of the source parameter passes to the target
 * parameter, through an optional transform expression.
 */
public class ParaPair {

	private IFMLParameter source = null;
	private IFMLParameter target = null;
	private Expression trans = null;

	public ParaPair(IFMLParameter source, IFMLParameter target, Expression trans) {
		this.source = source;
		this.target = target;
		this.trans = trans;
	}

	public String getFromParaName() {
		return source == null ? null : source.getName();
	}

	public String getToParaName() {
		return target == null ? null : target.getName();
	}
}
