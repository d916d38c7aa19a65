/*
 * Outcome of StepState.actNavigationFLowsWithZ3: a failed step uses the one-argument constructor,
 * which leaves carriers and finalStateParamList null and version at -1, while a passing step fills
 * all four fields.
 */
package ObtaNex.ownExtension;

import ObtaNex.extension.IFMLParameter;

import java.util.List;
import java.util.Map;

public class StepStateActResult {
	public boolean isOK = false;
	public List<StepCarrier> carriers = null;
	public int version = -1;
	public Map<IFMLParameter, String> finalStateParamList = null;

	public StepStateActResult(boolean isOK, List<StepCarrier> carriers, Map<IFMLParameter, String> finalStateParamList,
			int version) {
		this.isOK = isOK;
		this.carriers = carriers;
		this.finalStateParamList = finalStateParamList;
		this.version = version;
	}

	public StepStateActResult(boolean isOK) {
		this.isOK = isOK;
	}

}
