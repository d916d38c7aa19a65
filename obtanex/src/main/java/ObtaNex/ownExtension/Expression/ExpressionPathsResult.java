/*
 * Carries one outcome as public fields: whether it succeeded, a text value per Field,
 * integer-keyed maps for wait times and choices, final text per parameter, and a branch number.
 * The no-argument form leaves every map null.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.extension.Field;
import ObtaNex.extension.IFMLParameter;

import java.util.Map;

public class ExpressionPathsResult {
	
	public boolean isOk = false;
	
	public Map<Field,String> inputs = null;
	
	public Map<Integer,Object> waitTimes = null;
	
	public Map<Integer,Object> choseList = null;
	
	public Map<IFMLParameter,String> finalStateParamList = null;
	
	//结果所属分支的编号，默认-1
	public int version = -1;

	public ExpressionPathsResult(){
		super();
	}
	
	public ExpressionPathsResult(boolean isOk,Map<Field,String> inputs,Map<Integer,Object> waitTimes,Map<Integer,Object> choseList,int version,Map<IFMLParameter,String> finalStateParamList){
		super();
		this.isOk = isOk;
		this.inputs = inputs;
		this.waitTimes = waitTimes;
		this.choseList = choseList;
		this.version = version;
		this.finalStateParamList = finalStateParamList;
	}
}
