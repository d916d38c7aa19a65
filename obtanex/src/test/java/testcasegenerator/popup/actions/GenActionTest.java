/*
 * Copies the example shop model into a temporary directory and runs the popup action on the
 * selected core file, then reads the test-case XML and the TestCase.java it writes. Each case's
 * solved inputs are checked against the guard age >= 18 && userName.length() > 3, which the test
 * computes again itself.
 */
package testcasegenerator.popup.actions;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ObtaNex.tools.UmlModelReader;

/**
 * The popup action, started as the workbench (and the example) starts it, turns the shop
 * model into test-case XML with Z3-chosen inputs and into a Robotium test class.
 */
class GenActionTest {

	@Test
	void generatesTestCasesFromTheSelectedModel(@TempDir Path dir) throws Exception {
		// Both files are copied so the action reads them and writes its output beside them in the
		// temporary directory.
		for (String name : new String[] { "shop.core", "shop.uml" }) {
			Files.copy(Path.of("src/example/model", name), dir.resolve(name));
		}
		GenAction action = new GenAction();
		// Only the selection is given; null stands for the action and the window.
		action.selectionChanged(null, new StructuredSelection(dir.resolve("shop.core").toFile()));
		action.run(null);

		Element project = UmlModelReader.readRoot(dir.resolve("shop-testcase.xml").toFile());
		List<Element> cases = project.elements("eventsflow");
		// one case per covered event: submit (to Home, to Denied), pick, logout, back, retry
		assertThat(cases).hasSize(6);
		Set<Boolean> guards = new HashSet<>();
		for (Element eventsflow : cases) {
			Map<String, String> inputs = new HashMap<>();
			// Only the first event of each case is read, with each input keyed by its name.
			for (Element data : eventsflow.element("event").element("dataList").elements()) {
				inputs.put(data.elementText("name"), data.elementText("value"));
			}
			int age = Integer.parseInt(inputs.get("age"));
			String userName = inputs.get("userName");
			// For example, age 18 with userName "abcd" gives true, while age 17 gives false.
			boolean toHome = age >= 18 && userName.length() > 3;
			guards.add(toHome);
			String steps = eventsflow.asXML();
			if (steps.contains("<name>retry</name>")) {
				assertThat(toHome).isFalse();
			}
			if (steps.contains("<name>logout</name>")) {
				assertThat(toHome).isTrue();
				assertThat(steps).contains("<waitTime>3</waitTime>");
			}
			if (steps.contains("<eventName>pick</eventName>")) {
				// The pick choice must be row 1 or 2, typed Integer.
				assertThat(steps).containsPattern("<choice>[12]</choice><choiceType>Integer</choiceType>");
			}
		}
		// Both outcomes must occur, so the solver produced inputs for each branch of the guard.
		assertThat(guards).containsExactlyInAnyOrder(true, false);

		File testClass = dir.resolve("shop-tests/TestCase.java").toFile();
		// testCase005 is the sixth method, one for each of the six cases numbered from 000.
		assertThat(Files.readString(testClass.toPath())).contains("public void testCase005()")
				.containsPattern("solo.clickInRecyclerView\\([12], 0\\)")
				.contains("solo.typeText((EditText)view, \"");
	}
}
