/*
 * Tests the translator on known values, and the whole generation on a small model. The first test
 * evaluates statement text against a StepState's parameter map. The second reads rules.core,
 * generates its cases and checks the inputs the solver chose for the step taking flow go. param is
 * also imported by ExpressionRulesTest.
 */
package ObtaNex.ownExtension;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import ObtaNex.core.Expression;
import ObtaNex.core.PrimitiveType;
import ObtaNex.core.UmlElement;
import ObtaNex.extension.Field;
import ObtaNex.extension.IFMLParameter;
import ObtaNex.tools.CaseGenerator;
import ObtaNex.tools.InteractionFlowInitor;
import ObtaNex.tools.UmlModelReader;
import testcasegenerator.popup.actions.GenAction;

/**
 * The expression language of guards and flows, evaluated on known values and solved by
 * Z3 for the inputs of a flow.
 */
public class ExpressionTranslatorTest {

	@Test
	void evaluatesNumbersStringsBooleansAndLists() {
		StepState state = new StepState(List.of(), new ArrayList<>(), List.of());
		Map<IFMLParameter, String> params = state.getParameterField();
		params.put(param("count", "Integer", 101), "4");
		params.put(param("name", "String", 102), "bob");
		params.put(param("flag", "Boolean", 103), "true");
		IFMLParameter items = param("items", "array", 104);
		params.put(items, "{a|b}");
		ExpressionTranslator translator = state.getExpressionTrans();

		// (4 + 3) * 2 = 14, and 14 % 5 = 4.
		assertThat(translator.translateJavaExpression(new Expression("return (count + 3) * 2 % 5;"))).isEqualTo("4");
		// s is bob!, four characters, plus count 4 gives 8.
		assertThat(translator.translateJavaExpression(new Expression("String s = name + \"!\"; return s.length() + count;"))).isEqualTo("8");
		assertThat(translator.translateJavaExpression(new Expression("return name.startsWith(\"b\") && flag && !(count > 5);"))).isEqualTo("true");
		assertThat(translator.translateJavaExpression(new Expression("if(items.contains(\"b\")){return \"has b\";}else{return \"no b\";}"))).isEqualTo("has b");
		// add changes the list held in the parameter map, not only the returned value.
		translator.translateJavaExpression(new Expression("return items.add(\"c\");"));
		assertThat(params.get(items)).isEqualTo("{a|b|c}");
	}

	@Test
	void solvesTheGuardOfAFlowForItsInputs() throws Exception {
		Map<String, String> inputs = inputsOfCase(generate(), "go");
		// Any solution meeting the guard passes: n must be 7, while s only needs the prefix ab.
		assertThat(Integer.parseInt(inputs.get("n")) * 3).isEqualTo(21);
		assertThat(inputs.get("s")).startsWith("ab");
		assertThat(inputs.get("ok")).isEqualTo("true");
	}

	public static IFMLParameter param(String name, String type, int interId) {
		IFMLParameter param = new IFMLParameter(null, name, interId, null, null);
		param.setType(new PrimitiveType(type, type, null));
		return param;
	}

	/** Reads rules.core (typed by shop.uml) and generates its test cases. */
	public static Map<String, TestCaseCarrier> generate() throws Exception {
		// Relative paths resolve against the working directory, so the test runs from the module
		// root.
		List<UmlElement> umlList = UmlModelReader.readUml(new File("src/example/model/shop.uml"));
		Element root = UmlModelReader.readRoot(new File("src/test/resources/rules.core"));
		InteractionFlowInitor initor = new InteractionFlowInitor(umlList, List.of(), root);
		// A fresh GenAction only takes the log and result lines; no domain elements are passed.
		return new CaseGenerator(new GenAction(), initor.getViewElementList(), initor.getInteractionFlowModelElement(),
				initor.getNavigationFlowList(), initor.getSystemEvents(), initor.getDataFlowList(), umlList,
				initor.getBackFlowList()).generateCases();
	}

	/** The inputs, by field name, of the first step of the case that takes the flow flowId. */
	public static Map<String, String> inputsOfCase(Map<String, TestCaseCarrier> cases, String flowId) {
		Map<String, String> inputs = new HashMap<>();
		for (TestCaseCarrier testCase : cases.values()) {
			// Expects each case to have at least one step; only the first step's flow is compared.
			StepCarrier first = testCase.carriers.get(0);
			if (flowId.equals(first.getNavigaTionFlow().getId())) {
				for (Map.Entry<Field, String> entry : first.getInputField().entrySet()) {
					// If several cases start with the flow, later ones overwrite the same names in
					// HashMap iteration order; with no match the map stays empty.
					inputs.put(entry.getKey().getName(), entry.getValue());
				}
			}
		}
		return inputs;
	}
}
