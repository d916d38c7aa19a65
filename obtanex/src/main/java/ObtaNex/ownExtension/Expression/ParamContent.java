/*
 * Base for parameter constraints: keeps the parameter, and getPossibleValue yields null unless a
 * subclass overrides it.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.extension.IFMLParameter;

public class ParamContent {

	protected IFMLParameter param = null;
	
	public IFMLParameter getParam() {
		return param;
	}

	public void setParam(IFMLParameter param) {
		this.param = param;
	}

	public String getPossibleValue()
	{
		return null;
	}
}
