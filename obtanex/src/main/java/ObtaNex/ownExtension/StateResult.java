/*
 * A public-field holder for a success flag, the next StepState and a list of StepCarriers; the
 * constructor just stores all three.
 */
package ObtaNex.ownExtension;

import java.util.List;

public class StateResult {
	public boolean isOK = false;
	public StepState newState = null;
	public List<StepCarrier> newCarriers = null;
	
	public StateResult(boolean isOK,StepState newState,List<StepCarrier> newCarriers){
		this.isOK = isOK;
		this.newState = newState;
		this.newCarriers = newCarriers;
	}
}
