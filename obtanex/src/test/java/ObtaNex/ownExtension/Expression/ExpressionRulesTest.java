/*
 * Checks single rules of the expression translator a StepState owns. Statement text is evaluated
 * against the values in the state's parameter map, and list removal is built as a Z3 string term
 * and solved. Each test puts parameters into params, then calls eval, which runs a body through
 * the translator and returns its result as text.
 */
package ObtaNex.ownExtension.Expression;

import static ObtaNex.ownExtension.ExpressionTranslatorTest.param;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import ObtaNex.extension.IFMLParameter;
import ObtaNex.ownExtension.ExpressionTranslator;
import ObtaNex.ownExtension.StepState;

/**
 * Rules of the expression language: statement parsing, concrete evaluation, and the Z3 term of
 * list removal.
 */
class ExpressionRulesTest {

	/**
	 * JUnit creates a new instance for each test method, so each test starts with a fresh state;
	 * params is that state's own map, so values put here are what the translator reads.
	 */
	private final StepState state = new StepState(List.of(), new ArrayList<>(), List.of());
	private final Map<IFMLParameter, String> params = state.getParameterField();

	private String eval(String body) {
		ExpressionTranslator translator = state.getExpressionTrans();
		// The qualified name is needed because in this package the simple name Expression means
		// the symbolic class used below.
		return translator.translateJavaExpression(new ObtaNex.core.Expression(body));
	}

	@Test
	void comparisonsAndCompoundAssignments() {
		params.put(param("flag", "Boolean", 201), "true");
		assertThat(eval("return flag == true;")).isEqualTo("true");
		assertThat(eval("return flag != true;")).isEqualTo("false");
		// a comparison holding '=' is no assignment
		// (each local keeps its own name: the translator keeps the locals of earlier statements)
		assertThat(eval("int a = 7; return a >= 5;")).isEqualTo("true");
		assertThat(eval("int b = 7; return b == 7 && b <= 7;")).isEqualTo("true");
		assertThat(eval("int c = 2; c *= 3; return c;")).isEqualTo("6");
		// -8 is 0xFFFFFFF8 in 32 bits; an unsigned shift by 28 leaves 15, and shifting left by one
		// gives 30.
		assertThat(eval("int d = -8; d >>>= 28; d <<= 1; return d;")).isEqualTo("30");
		// a minus right after another operator is a sign
		assertThat(eval("int e = 4; return e > -5 && e * -2 == -8;")).isEqualTo("true");
		assertThat(eval("Integer f = 3; return f + 1;")).isEqualTo("4");
	}

	@Test
	void anEmptyStringLiteralIsAnEmptyString() {
		params.put(param("nick", "String", 205), "");
		assertThat(eval("return nick == \"\";")).isEqualTo("true");
		assertThat(eval("return \"a\" + \"\";")).isEqualTo("a");
	}

	@Test
	void anIfRunsOnlyItsFirstTrueBranch() {
		// g starts at 0, so only the first branch runs and g ends at 1, not 11 or 111.
		assertThat(eval("int g = 0; if(g == 0){g = g + 1;}else if(g < 5){g = g + 10;}else{g = g + 100;} return g;"))
				.isEqualTo("1");
		// braceless branches: each body ends at its ';' and an else still belongs to the if
		assertThat(eval("int r = 2; if(r == 1) r = 5; else if(r == 3) r = 7; else r = 9; return r;")).isEqualTo("9");
	}

	@Test
	void anIfIsFoundOnlyAsAKeyword() {
		// the letters of "if" inside a name neither hide a later if nor start one
		assertThat(eval("int diff = 3; if(diff > 2){diff = 0;} return diff;")).isEqualTo("0");
		// tariff holds the letters of if right after a finished if block, yet must read as a plain
		// declaration.
		assertThat(eval("int k = 1; if(k > 0){k = 5;} int tariff = k; return tariff;")).isEqualTo("5");
		assertThat(eval("int m = 0; if(m == 0){m = 1;}if(m == 1){m = 2;} return m;")).isEqualTo("2");
	}

	@Test
	void aNameBeginningWithElseIsNoElseBranch() {
		// The statement after the if begins with the letters of else; it still runs
		// unconditionally, so 2 + 3 gives 5.
		assertThat(eval("int elsewhere = 1; if(elsewhere > 0){elsewhere = 2;} elsewhere = elsewhere + 3; return elsewhere;"))
				.isEqualTo("5");
	}

	@Test
	void listStatementsAddAndRemoveWholeElements() {
		IFMLParameter items = param("items", "array", 202);
		params.put(items, "{a|b}");
		eval("items.add(\"c\"); items.remove(\"b\");");
		assertThat(params.get(items)).isEqualTo("{a|c}");
		// Removal compares whole elements: "a" is only part of ca, so the list stays as it was.
		params.put(items, "{c|ca}");
		eval("items.remove(\"a\");");
		assertThat(params.get(items)).isEqualTo("{c|ca}");
		params.put(items, "{x|abc}");
		eval("items.remove(\"ab\");");
		assertThat(params.get(items)).isEqualTo("{x|abc}");
		eval("items.remove(\"x\");");
		assertThat(params.get(items)).isEqualTo("{abc}");
	}

	@Test
	void symbolicRemoveTakesTheElementOut() {
		IFMLParameter tags = param("tags", "array", 203);
		IFMLParameter tag = param("tag", "String", 204);
		// The symbolic form of a list is each element followed by |, without braces.
		params.put(tags, "a|b|c|");
		params.put(tag, null);
		state.getExpressionTrans();
		IFMLParameter.initUnknownMap();
		tag.setIsUnknown(true);
		Expression remove = Expression.getExpressionWithBrackets("tags.remove(tag)");
		try (Context ctx = new Context()) {
			Map<IFMLParameter, List<Expr>> stored = new HashMap<>();
			// getResultExp records in stored the Z3 constants it makes for parameters; the first
			// entry for tag is the unknown the solver may choose.
			Expr<?> removed = remove.getResultExp(ctx, stored, new HashMap<>(), null);
			Solver solver = ctx.mkSolver();
			solver.add(ctx.mkEq(stored.get(tag).get(0), ctx.mkString("b")));
			assertThat(solver.check()).isEqualTo(Status.SATISFIABLE);
			Model model = solver.getModel();
			// With tag fixed to b, the term evaluates to the list string without that element.
			assertThat(model.evaluate(removed, false).toString()).isEqualTo("\"a|c|\"");
		}
	}
}
