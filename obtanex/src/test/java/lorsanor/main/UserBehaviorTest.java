package lorsanor.main;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A test-case XML is read back and each step rendered as Robotium statements.
 */
class UserBehaviorTest {

	@Test
	void rendersTheStepsOfATestCaseXml() {
		List<List<UserBehavior>> cases = new XMLReader(Path.of("src/test/resources/steps.xml").toString())
				.getTestList();
		assertThat(cases).hasSize(1);
		List<UserBehavior> steps = cases.get(0);

		assertThat(steps.get(0).getTestStr()).containsExactly("view = solo.getView(\"user_age\")",
				"solo.clearEditText((EditText) view)", "solo.typeText((EditText)view, \"18\")", "solo.sleep(1000)",
				"solo.sleep(1000)");
		// an Integer choice is the row to pick in the list at index 2
		assertThat(steps.get(1).getTestStr()).containsExactly("solo.clickInRecyclerView(3, 2)", "solo.sleep(1000)");
		assertThat(steps.get(2).getTestStr()).containsExactly("view = solo.getView(2131230800)",
				"solo.clickOnView(view)", "solo.sleep(2000)", "solo.sleep(1000)");
	}
}
