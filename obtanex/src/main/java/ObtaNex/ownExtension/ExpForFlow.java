/*
 * Pairs a navigation flow with the expressions that ExpressionTranslator checks for it.
 */
package ObtaNex.ownExtension;

import ObtaNex.core.Expression;
import ObtaNex.core.NavigationFlow;

import java.util.ArrayList;
import java.util.List;

public class ExpForFlow {
	public NavigationFlow flow = null;
	public List<Expression> exps = null;
	public boolean canSkip = true;
	
	public ExpForFlow(NavigationFlow flow){
		this.flow = flow;
		exps = new ArrayList<Expression>();
	}
	
	/**
	 * Two wrappers are equal when they hold the very same flow object, whatever their expression
	 * lists contain.
	 */
	@Override
	public boolean equals(Object object){
		if(object instanceof ExpForFlow){
			if(((ExpForFlow)object).flow == this.flow) return true;
			else return false;
		}
		else return false;
	}
}
