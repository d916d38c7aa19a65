/*
 * Runs the Spoon processor over a one-line TestCase class held in memory and checks the method it
 * adds for the single case in steps.xml. The processor takes its input from two static fields, so
 * both must be set before process() runs.
 */
package lorsanor.main;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtMethod;
import spoon.support.compiler.VirtualFile;
import testcasegenerator.popup.actions.GenAction;

/**
 * The Spoon processor adds one test method per case of a test-case XML to the template
 * class TestCase.
 */
class AddTestCaseProcessorTest {

	@Test
	void addsATestMethodPerCaseToTheTemplate() {
		Launcher launcher = new Launcher();
		// The template declares a Solo field because the generated statements call solo; with
		// noclasspath on, Spoon builds the model even though Solo cannot be resolved.
		launcher.addInputResource(new VirtualFile("public class TestCase { private Solo solo; }", "TestCase.java"));
		launcher.getEnvironment().setNoClasspath(true);
		// These static fields keep their values for later tests in the same JVM.
		AddTestCaseProcessor.testPath = Path.of("src/test/resources/steps.xml").toString();
		AddTestCaseProcessor.genaction = new GenAction();
		launcher.addProcessor(new AddTestCaseProcessor());
		// The model must be built before process() so that the processor finds the TestCase class.
		launcher.buildModel();
		launcher.process();

		CtClass<?> testCase = launcher.getFactory().Class().get("TestCase");
		// steps.xml holds one case, so exactly one method is added, numbered with three digits
		// from 000.
		assertThat(testCase.getMethods()).extracting(CtMethod::getSimpleName).containsExactly("testCase000");
		String body = testCase.getMethod("testCase000").getBody().toString();
		// contains() only checks that these statements appear, so sleeps and other statements may
		// sit between them.
		assertThat(body).contains("View view = null;", "solo.typeText((EditText)view, \"18\");",
				"solo.takeScreenshot(\"000-0\");", "solo.clickInRecyclerView(3, 2);", "solo.takeScreenshot(\"000-2\");");
		assertThat(testCase.getMethod("testCase000").getThrownTypes()).extracting(Object::toString)
				.containsExactly("Exception");
	}
}
