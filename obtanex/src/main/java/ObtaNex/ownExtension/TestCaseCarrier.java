/*
 * Pairs a test case's sequence of step carriers with its starting parameter values.
 */
package ObtaNex.ownExtension;

import ObtaNex.extension.IFMLParameter;

import java.util.List;
import java.util.Map;

public class TestCaseCarrier {
	public List<StepCarrier> carriers = null;
	public Map<IFMLParameter, String> startParamState = null;
}
