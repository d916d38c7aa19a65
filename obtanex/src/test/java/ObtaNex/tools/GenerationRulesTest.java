package ObtaNex.tools;

import static ObtaNex.ownExtension.ExpressionTranslatorTest.generate;
import static ObtaNex.ownExtension.ExpressionTranslatorTest.inputsOfCase;
import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import ObtaNex.core.NavigationFlow;
import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewElement;
import ObtaNex.extension.IFMLParameter;
import ObtaNex.ownExtension.StepState;
import ObtaNex.ownExtension.TestCaseCarrier;
import testcasegenerator.popup.actions.GenAction;

/**
 * Rules the case generation rests on, on rules.core: a guard with two branches, one setting the
 * wait time and an inherited parameter, inside a screen nested in a screen with an activation
 * expression.
 */
class GenerationRulesTest {

	@Test
	void solvedValuesReachTheCasesOfBothBranches() throws Exception {
		Map<String, TestCaseCarrier> cases = generate();
		// the else branch of the guard gets inputs too, ones that fail the guard
		Map<String, String> no = inputsOfCase(cases, "no");
		assertThat(no).containsKeys("n", "s", "ok");
		assertThat(Integer.parseInt(no.get("n")) * 3 == 21 && no.get("s").startsWith("ab")
				&& "true".equals(no.get("ok"))).isFalse();

		int n = Integer.parseInt(inputsOfCase(cases, "go").get("n"));
		TestCaseCarrier go = cases.values().stream()
				.filter(c -> "go".equals(c.carriers.get(0).getNavigaTionFlow().getId())).findFirst().orElseThrow();
		// WAITTIME = n, solved along with n
		assertThat(go.carriers.get(0).getWaitTime()).isEqualTo(n);
		// total = n + 1 is solved and, as an inherited parameter, handed to the next cases
		IFMLParameter total = StepState.getInitParamField().keySet().stream()
				.filter(p -> "total".equals(p.getName())).findFirst().orElseThrow();
		assertThat(StepState.getInitParamField().get(total)).isEqualTo(String.valueOf(n + 1));
	}

	@Test
	void anExpressionWithoutBodyIsSkipped() throws Exception {
		Element root = UmlModelReader.readRoot(new File("src/test/resources/rules.core"));
		Element active = root.element("interactionFlowModel").element("interactionFlowElements")
				.element("activationExpression");
		active.remove(active.attribute("body"));
		List<UmlElement> umlList = UmlModelReader.readUml(new File("src/example/model/shop.uml"));
		InteractionFlowInitor initor = new InteractionFlowInitor(umlList, List.of(), root);
		Map<String, TestCaseCarrier> cases = new CaseGenerator(new GenAction(), initor.getViewElementList(),
				initor.getInteractionFlowModelElement(), initor.getNavigationFlowList(), initor.getSystemEvents(),
				initor.getDataFlowList(), umlList, initor.getBackFlowList()).generateCases();
		assertThat(Integer.parseInt(inputsOfCase(cases, "go").get("n")) * 3).isEqualTo(21);
	}

	@Test
	void aFlowCarriesTheActivationExpressionsOfAllItsContainers() throws Exception {
		Element root = UmlModelReader.readRoot(new File("src/test/resources/rules.core"));
		InteractionFlowInitor initor = new InteractionFlowInitor(
				UmlModelReader.readUml(new File("src/example/model/shop.uml")), List.of(), root);
		StepState.initExpsForFlow(initor.getNavigationFlowList());

		ViewElement outer = initor.getViewElementList().stream().filter(e -> "outer".equals(e.getId())).findFirst()
				.orElseThrow();
		NavigationFlow go = initor.getNavigationFlowList().stream().filter(f -> "go".equals(f.getId())).findFirst()
				.orElseThrow();
		assertThat(StepState.expsForFlow.get(go).exps).contains(outer.getActivationExpression());
	}
}
