/*
 * Holds a fixed boolean for one parameter; getPossibleValue turns it into the text "true" or
 * "false", and the setter can change it later.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.extension.IFMLParameter;

public class BooleanParamContent extends ParamContent {

	private boolean value = false;
	
	public BooleanParamContent(IFMLParameter param,boolean value)
	{
		this.param = param;
		this.value = value;
	}
	
	
	public String getPossibleValue()
	{
		return ""+value;
	}
	
	public boolean getValue() {
		return value;
	}
	public void setValue(boolean value) {
		this.value = value;
	}
	
}
