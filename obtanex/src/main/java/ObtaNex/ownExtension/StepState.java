/*
 * Tracks one path through the navigation flows while test cases are generated: the current
 * container and trigger, how often each flow has been taken, and the expression bundles gathered
 * so far. initExpsForFlow builds a static map from each flow to its guard, binding and action
 * expressions. actNavigationFLowsWithZ3 appends those bundles to the path, hands them to the
 * ExpressionTranslator to solve, and writes the solved inputs, wait times and choices onto the
 * step carriers. expsForFlow is filled only by initExpsForFlow, so that method has to run before
 * steps are acted on for any expression to reach the solver. getCandidateNextFlow works out from
 * the container hierarchy which flows may follow a given one, and clone lets branches of the
 * search diverge.
 */
package ObtaNex.ownExtension;

import ObtaNex.core.Action;
import ObtaNex.core.Event;
import ObtaNex.core.Expression;
import ObtaNex.core.NavigationFlow;
import ObtaNex.core.ParaPair;
import ObtaNex.core.PortDefinition;
import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewContainer;
import ObtaNex.core.ViewElement;
import ObtaNex.extension.Field;
import ObtaNex.extension.IFMLParameter;
import ObtaNex.ownExtension.Expression.ExpressionPathsResult;
import ObtaNex.tools.CaseGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StepState implements Cloneable {
	/**
	 * Initial parameter values shared by every instance, reached only through the static accessors
	 * below.
	 */
	private static Map<IFMLParameter, String> initParameterField = null;
	private static int overallVersion = 0;
	private ViewContainer originContainer = null; // before all the action
	private ViewContainer nowContainer = null;
	private ViewElement triggerElement = null;
	private Event triggerEvent = null;
	private StepCarrier nowCarrier = null;
	private Map<IFMLParameter, String> parameterField = null; // next value
	private ExpressionTranslator expressionTrans = null;
	private int version = 0;
	// whether the circleflow loop too much times
	private Map<NavigationFlow, Integer> experienceFlows = null;
	private String XORstateStr = null;
	private List<ExpForFlow> expressionPaths = null;

	private static Map<String, ExpressionPathsResult> allInputResults = new HashMap<>();
	/**
	 * Expression bundles per flow, shared by all states and read on each step; initExpsForFlow
	 * puts entries into it but does not clear it.
	 */
	public static Map<NavigationFlow, ExpForFlow> expsForFlow = new HashMap<>();

	/**
	 * Builds one ExpForFlow per flow in this order: trigger element activation, event activation,
	 * ancestor container activations, event interaction-flow expression, parameter bindings, then
	 * the target action's Java expression. Flows touching a PortDefinition are skipped, and a flow
	 * that yields none of these gets no entry.
	 */
	public static void initExpsForFlow(List<NavigationFlow> navigationFlowList) {
		ExpForFlow temp = null;
		for (NavigationFlow flow : navigationFlowList) {
			temp = null;
			if (flow.getTriggerElement() instanceof PortDefinition || flow.getTargetElement() instanceof PortDefinition) {
				continue;
			}
			Event triggerEvent = (Event) flow.getTriggerElement();

			ViewElement triggerElement = triggerEvent.getParentElement();
			if (triggerElement != null && triggerElement.getActivationExpression() != null) {
				temp = new ExpForFlow(flow);
				temp.exps.add(triggerElement.getActivationExpression());
				// Guard expressions mark the bundle as not skippable, while the binding and action
				// expressions added further down leave canSkip as it was.
				temp.canSkip = false;
			}

			if (triggerEvent.getActivationExpression() != null) {
				if (temp == null) {
					temp = new ExpForFlow(flow);
				}
				temp.exps.add(triggerEvent.getActivationExpression());
				temp.canSkip = false;
			}
			// Every container above the trigger element adds its activation expression.
			ViewElement parent = triggerElement.getParentElement();
			while (parent != null) {
				if (parent instanceof ViewContainer) {
					if (parent.getActivationExpression() != null) {
						if (temp == null) {
							temp = new ExpForFlow(flow);
						}
						// An ancestor expression already in the list is not added a second time.
						if (!temp.exps.contains(parent.getActivationExpression())) {
							temp.exps.add(parent.getActivationExpression());
							temp.canSkip = false;
						}
					}
				}
				parent = parent.getParentElement();
			}
			
			if (triggerEvent.getInteractionFlowExpression() != null) {
				if (temp == null) {
					temp = new ExpForFlow(flow);
				}
				temp.exps.add(triggerEvent.getInteractionFlowExpression());
				temp.canSkip = false;
			}

			if (flow.getParamBindList() != null && !flow.getParamBindList().isEmpty()) {
				// Each binding becomes to=from; so a binding of a from b and one of c from d give
				// the body a=b;c=d;.
				String body = "";
				for (ParaPair pair : flow.getParamBindList()) {
					body += pair.getToParaName() + "=" + pair.getFromParaName() + ";";
				}
				Expression transExpression = new Expression(body);
				if (temp == null) {
					temp = new ExpForFlow(flow);
				}
				temp.exps.add(transExpression);
			}

			ViewElement targetElement = flow.getTargetElement();
			if (targetElement != null && targetElement instanceof Action) {
				Expression javaExpression = ((Action) targetElement).getJavaExpression();
				if (javaExpression != null) {
					if (temp == null) {
						temp = new ExpForFlow(flow);
					}
					temp.exps.add(javaExpression);
				}
			}
			if (temp != null) {
				expsForFlow.put(flow, temp);
			}
		}
	}

	/**
	 * Starts a fresh path with empty parameters and an empty expression path, and each given flow
	 * counted at 0; containers and trigger stay unset until the first step.
	 */
	public StepState(List<ViewElement> allElement, List<UmlElement> umlElementList,
			List<NavigationFlow> navigationList) {
		parameterField = new HashMap<IFMLParameter, String>();
		expressionTrans = new ExpressionTranslator(this, umlElementList);
		expressionPaths = new ArrayList<ExpForFlow>();
		experienceFlows = new HashMap<NavigationFlow, Integer>();
		for (NavigationFlow flow : navigationList) {
			experienceFlows.put(flow, 0);
		}
		version = 0;
	}

	/**
	 * Used by clone: the flow counters and expression path get new collections, so a branch can
	 * count and append without touching this state, while containers, carrier and translator are
	 * shared.
	 */
	private StepState(StepState originStepState) {
		this.nowContainer = (originStepState.getNowContainer());
		this.originContainer = originStepState.getOriginContainer();
		this.triggerElement = (originStepState.getNowTriggerElement());
		this.triggerEvent = (originStepState.getNowTriggerEvent());
		this.nowCarrier = originStepState.getNowCarrier();
		this.experienceFlows = new HashMap<NavigationFlow, Integer>(originStepState.getExperienceFlows());
		this.expressionTrans = originStepState.getExpressionTrans();
		this.expressionPaths = new ArrayList<ExpForFlow>(originStepState.expressionPaths);
		XORstateStr = originStepState.XORstateStr;
		version = originStepState.version;
	}

	@Override
	public Object clone() {
		return new StepState(this);
	}

	public ViewContainer getNowContainer() {
		return nowContainer;
	}

	public void setNowContainer(ViewContainer nowContainer) {
		this.nowContainer = nowContainer;
	}

	public ViewElement getNowTriggerElement() {
		return triggerElement;
	}

	public void setNowTriggerElement(ViewElement nowTriggerElement) {
		this.triggerElement = nowTriggerElement;
	}

	public Event getNowTriggerEvent() {
		return triggerEvent;
	}

	public void setNowTriggerEvent(Event nowTriggerEvent) {
		this.triggerEvent = nowTriggerEvent;
	}

	public Map<IFMLParameter, String> getParameterField() {
		return parameterField;
	}

	public void addParamterField(IFMLParameter parameter, String value) {
		parameterField.put(parameter, value);
	}

	public void setParameterField(Map<IFMLParameter, String> parameterField) {
		this.parameterField = parameterField;
	}

	public StepCarrier getNowCarrier() {
		return nowCarrier;
	}

	public void setNowCarrier(StepCarrier nowCarrier) {
		this.nowCarrier = nowCarrier;
	}

	public ExpressionTranslator getExpressionTrans() {
		return expressionTrans;
	}

	public void setExpressionTrans(ExpressionTranslator expressionTrans) {
		this.expressionTrans = expressionTrans;
	}

	public Map<NavigationFlow, Integer> getExperienceFlows() {
		return experienceFlows;
	}

	public void setExperienceFlows(Map<NavigationFlow, Integer> experienceFlows) {
		this.experienceFlows = experienceFlows;
	}

	public ViewContainer getOriginContainer() {
		return originContainer;
	}

	public void setOriginContainer(ViewContainer originContainer) {
		this.originContainer = originContainer;
	}

	/**
	 * For a flow ending at an Action, the candidates are flows fired by events whose parent
	 * element is that action. Otherwise reachable containers are gathered upward from the target's
	 * direct parent container, and each flow whose direct parent container is among them is a
	 * candidate, in allList order.
	 */
	public static List<NavigationFlow> getCandidateNextFlow(NavigationFlow nowFlow, List<NavigationFlow> allList) {
		List<NavigationFlow> candidates = new ArrayList<NavigationFlow>();
		ViewContainer nowContainer = nowFlow.getTargetElement().getDirectParentContainer();

		if (nowFlow.getTargetElement() instanceof Action) {
			for (int i = 0; i < allList.size(); i++) {
				if (allList.get(i).getTriggerElement() instanceof Event) {
					Event parentEvent = (Event) allList.get(i).getTriggerElement();
					if (parentEvent.getParentElement().equals(nowFlow.getTargetElement())) {
						candidates.add(allList.get(i));
					}
				}

			}
			return candidates;
		}
		List<ViewContainer> possibleContainer = new ArrayList<ViewContainer>();
		ViewContainer parentContainer = null;
		ViewContainer tempNowContainer = nowContainer;
		if (nowContainer.getParentElement() instanceof ViewContainer) {
			parentContainer = (ViewContainer) nowContainer.getParentElement();
		}

		// Each ancestor is reachable, along with its landmark child containers and their landmark
		// or default descendants; under an XOR ancestor whose child on the path up is a landmark,
		// the default siblings' subtrees are reachable too.
		while (parentContainer != null) {
			possibleContainer.add(parentContainer);

			List<ViewElement> siblingList = parentContainer.getChildElements();
			for (ViewElement child : siblingList) {
				if (child instanceof ViewContainer) {
					// The test is against the starting container only, so at higher levels the
					// path's own container may be added again; duplicates do not change the
					// contains test below.
					if (((ViewContainer) child).isLandMark() && child != nowContainer) {
						getLAndXORViewContainer((ViewContainer) child, possibleContainer);
					}
				}
			}
			if (parentContainer.isXOR()) {
				if (tempNowContainer.isLandMark()) {
					for (ViewElement child : siblingList) {
						if (child instanceof ViewContainer) {
							if (((ViewContainer) child).isDefault()) {
								getLAndXORViewContainer((ViewContainer) child, possibleContainer);
							}
						}
					}
				}
			}
			// tempNowContainer trails one level behind parentContainer so the XOR test sees the
			// child on the path.
			tempNowContainer = parentContainer;
			if (parentContainer.getParentElement() instanceof ViewContainer) {
				parentContainer = (ViewContainer) parentContainer.getParentElement();
			} else {
				parentContainer = null;
			}
		}

		// the nowContainer of ViewContainer belongs to
		possibleContainer = getLAndXORViewContainer(nowContainer, possibleContainer);
		for (int i = 0; i < allList.size(); i++) {
			if (possibleContainer.contains(allList.get(i).getDirectParentContainer())) {
				candidates.add(allList.get(i));
			}
		}
		return candidates;
	}

	/**
	 * Adds the container and, recursively, each child container that is a landmark or default,
	 * growing and returning the same list.
	 */
	private static List<ViewContainer> getLAndXORViewContainer(ViewContainer nowContainer,
			List<ViewContainer> possibleContainer) {
		possibleContainer.add(nowContainer);
		List<ViewElement> childList = nowContainer.getChildElements();
		for (int i = 0; i < childList.size(); i++) {
			if (childList.get(i) instanceof ViewContainer) {
				if (((ViewContainer) childList.get(i)).isLandMark() || ((ViewContainer) childList.get(i)).isDefault()) {
					getLAndXORViewContainer((ViewContainer) childList.get(i), possibleContainer);
				}
			}
		}
		return possibleContainer;
	}

	/**
	 * Moves this state along nextFlow and checks that the gathered path can still be solved. It
	 * fails when the flow has been taken more than CaseGenerator.getMaxCircleNum() times or when
	 * the solver rejects the path; even then, the container, trigger and expression path of this
	 * state are already updated.
	 */
	public StepStateActResult actNavigationFLowsWithZ3(NavigationFlow nextFlow, List<NavigationFlow> flows,
			List<StepCarrier> oldCarrierList) {
		// Flows missing from the counter map are never limited. With a limit of 2, the third
		// traversal makes num 3 and the step fails, and the raised count is kept.
		if (experienceFlows.get(nextFlow) != null) {
			int num = experienceFlows.get(nextFlow);
			num++;
			experienceFlows.put(nextFlow, num);
			if (num > CaseGenerator.getMaxCircleNum()) {
				return new StepStateActResult(false);
			}

		}

		this.nowContainer = nextFlow.getTriggerElement().getDirectParentContainer();
		this.triggerEvent = (Event) nextFlow.getTriggerElement();
		this.triggerElement = this.triggerEvent.getTriggerElement();

		ExpForFlow temp1 = expsForFlow.get(nextFlow);
		if (temp1 != null) {
			expressionPaths.add(temp1);
		}

		// When nextFlow is not the last of flows, the last flow's bundle is appended after
		// nextFlow's.
		NavigationFlow lastOne = flows.get(flows.size() - 1);
		if (nextFlow != lastOne) {
			ExpForFlow temp2 = expsForFlow.get(lastOne);
			if (temp2 != null) {
				expressionPaths.add(temp2);
			}
		}

		ExpressionPathsResult result = expressionTrans.dealWithExpressionsWithZ3(expressionPaths);
		if (!result.isOk) {
			return new StepStateActResult(false);
		} else {
			CaseGenerator.z3Num += 1;

			StepCarrier newCarrier = new StepCarrier(nowContainer, triggerElement, triggerEvent, nextFlow);
			// The new carrier goes into the caller's own list, and that same list is returned in
			// the result.
			oldCarrierList.add(newCarrier);

			Map<Field, String> inputs = result.inputs;
			Map<Integer, Object> waitTimes = result.waitTimes;
			Map<Integer, Object> choseLists = result.choseList;
			// Only when the solver produced some input, wait time or choice are the carriers reset
			// and refilled; otherwise they keep their earlier values.
			if (!inputs.isEmpty() || !waitTimes.isEmpty() || !choseLists.isEmpty()) {
				List<StepCarrier> tempList = new ArrayList<StepCarrier>();
				// tempList keeps only the carriers whose flow has a bundle, and solver order
				// numbers index this list: carriers [A without a bundle, B, C] give tempList [B,
				// C], so order 1 targets C.
				for (int i = 0; i <= oldCarrierList.size() - 1; i++) {
					StepCarrier tempCarrier = oldCarrierList.get(i);
					NavigationFlow tempFlow = tempCarrier.getNavigaTionFlow();
					if (expsForFlow.get(tempFlow) != null) {
						tempList.add(tempCarrier);
					}
					if (tempCarrier.getInputField() == null) {
						tempCarrier.setInputField(new HashMap<Field, String>());
					} else {
						tempCarrier.getInputField().clear();
					}
					tempCarrier.setWaitTime(0);
					tempCarrier.setChoseList(0);
				}

				for (Map.Entry<Field, String> entry : inputs.entrySet()) {
					Field field = entry.getKey();
					int order = field.getOrder();
					Map<Field, String> map = tempList.get(order).getInputField();
					map.put(field, entry.getValue());
				}

				for (Map.Entry<Integer, Object> entry : waitTimes.entrySet()) {
					int order = entry.getKey();
					// Values are parsed from their text, so each has to be a plain integer string
					// or parseInt throws.
					int waitTime = Integer.parseInt(entry.getValue().toString());
					tempList.get(order).setWaitTime(waitTime);
				}

				for (Map.Entry<Integer, Object> entry : choseLists.entrySet()) {
					int order = entry.getKey();
					int choseList = Integer.parseInt(entry.getValue().toString());
					tempList.get(order).setChoseList(choseList);
				}

			}
			return new StepStateActResult(true, oldCarrierList, result.finalStateParamList, result.version);
		}

	}

	public static void setInitParamField(Map<IFMLParameter, String> initParameterField) {
		StepState.initParameterField = initParameterField;
	}

	public static Map<IFMLParameter, String> getInitParamField() {
		return initParameterField;
	}

	/**
	 * The flow has to be a key of the counter map; for any other flow, get returns null and
	 * unboxing it throws a NullPointerException.
	 */
	public int getNumsFlowHasExperience(NavigationFlow flow) {
		return experienceFlows.get(flow);
	}

	/**
	 * Returns the translated default value as text when the translation yields a result. Otherwise
	 * it falls back on the type name, matched case-insensitively: int, integer or double give 0
	 * (so Double gives 0, not 0.0), boolean gives false, and String or any other type gives null.
	 */
	public String dealWithDefaultExpression(IFMLParameter expression) {
		Expression exp = expression.getDefaultValue();
		if (exp != null) {
			Object result = expressionTrans.translateJavaExpression(exp);
			if (result != null) {
				return result + "";
			}
		}
		String typeName = expression.getTypeName();
		if ("String".equalsIgnoreCase(typeName)) {
			return null;
		}
		if ("int".equalsIgnoreCase(typeName) || "integer".equalsIgnoreCase(typeName)
				|| "double".equalsIgnoreCase(typeName)) {
			return "0";
		}
		if ("boolean".equalsIgnoreCase(typeName)) {
			return "false";
		}
		return null;
	}

	public String getXORstateStr() {
		return XORstateStr;
	}

	public void setXORstateStr(String xORstateStr) {
		XORstateStr = xORstateStr;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public static int getOverallVersion() {
		return overallVersion;
	}

	public static void setOverallVersion(int overallVersion) {
		StepState.overallVersion = overallVersion;
	}
}
