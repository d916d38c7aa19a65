/*
 * Drives generation from an Eclipse popup. selectionChanged records the model file and
 * setActivePart records the shell. run then calls generate, which reads the model and its UML
 * types and builds the interaction flows. CaseGenerator produces the cases, which are written as
 * XML, and a Spoon run adds test methods to the template class. addLog only prints, while
 * addResult and updateResult also collect lines in results, shown in one dialog when run ends.
 */
package testcasegenerator.popup.actions;

import ObtaNex.core.DomainElement;
import ObtaNex.core.UmlElement;
import ObtaNex.ownExtension.TestCaseCarrier;
import ObtaNex.tools.CaseGenerator;
import ObtaNex.tools.InteractionFlowInitor;
import ObtaNex.tools.UmlModelReader;
import ObtaNex.tools.XMLGenerator;
import lorsanor.main.AddTestCaseProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import spoon.Launcher;
import spoon.support.compiler.VirtualFile;

/**
 * The popup action on an IFML model file: reads the model and the UML model its parameter types
 * point to, generates the test cases, writes them as test-case XML beside the model
 * (NAME-testcase.xml) and adds one Robotium test method per case to the template class TestCase
 * (TestCase.java beside the model, else the one the plug-in ships), written under NAME-tests/.
 */
public class GenAction implements IObjectActionDelegate {

	private Shell shell = null;
	private File modelFile = null;
	/**
	 * Cleared at the start of each run, so the dialog only shows that run's lines.
	 */
	private List<String> results = new ArrayList<String>();

	public GenAction() {
		super();
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	/**
	 * Takes the selected model file: a workspace resource, or a plain file.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Any other selection, or an element that is neither a resource nor a File, leaves the
		// previous modelFile in place.
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IResource) {
				modelFile = ((IResource) element).getLocation().toFile();
			} else if (element instanceof File) {
				modelFile = (File) element;
			}
		}
	}

	@Override
	public void run(IAction action) {
		results.clear();
		// A failure becomes one final result line, so the dialog still opens with the lines added
		// before it.
		try {
			generate(modelFile);
		} catch (Exception e) {
			e.printStackTrace();
			addResult("生成失败: " + e);
		}
		// shell is only set by setActivePart; without it the results reach the console only.
		if (shell != null) {
			MessageDialog.openInformation(shell, "ObtaNex", String.join("\n", results));
		}
	}

	private void generate(File model) throws Exception {
		addLog("模型: " + model);
		Element root = UmlModelReader.readRoot(model);
		List<UmlElement> umlList = new ArrayList<UmlElement>();
		// The model root names the UML files that type its parameters; all their elements are
		// gathered before domain elements are resolved against them.
		for (File umlFile : UmlModelReader.getUmlFiles(root, model)) {
			umlList.addAll(UmlModelReader.readUml(umlFile));
		}
		List<DomainElement> domainList = UmlModelReader.readDomain(root, umlList);

		InteractionFlowInitor initor = new InteractionFlowInitor(umlList, domainList, root);
		CaseGenerator generator = new CaseGenerator(this, initor.getViewElementList(),
				initor.getInteractionFlowModelElement(), initor.getNavigationFlowList(), initor.getSystemEvents(),
				initor.getDataFlowList(), umlList, initor.getBackFlowList());
		Map<String, TestCaseCarrier> cases = generator.generateCases();

		// Strips only the last extension: shop.core gives shop, a.b.core gives a.b, a name without
		// a dot stays whole.
		String baseName = model.getName().replaceFirst("\\.[^.]*$", "");
		File folder = model.getAbsoluteFile().getParentFile();
		File xmlFile = new File(folder, baseName + "-testcase.xml");
		new XMLGenerator(cases).outputXMLFile(xmlFile);
		addResult("测试用例XML: " + xmlFile);

		Launcher launcher = new Launcher();
		File template = new File(folder, "TestCase.java");
		// A TestCase.java beside the model takes precedence over the template bundled as a
		// resource.
		if (template.isFile()) {
			launcher.addInputResource(template.getPath());
		} else {
			launcher.addInputResource(new VirtualFile(readTemplate(), "TestCase.java"));
		}
		// No-classpath mode lets Spoon model the template although Android and Robotium classes
		// are not on the classpath.
		launcher.getEnvironment().setNoClasspath(true);
		launcher.getEnvironment().setComplianceLevel(8);
		launcher.getEnvironment().setCopyResources(false);
		File outputFolder = new File(folder, baseName + "-tests");
		launcher.setSourceOutputDirectory(outputFolder);
		// The processor's inputs are static fields, so they are set before launcher.run() starts
		// processing; the path is the XML just written.
		AddTestCaseProcessor.testPath = xmlFile.getPath();
		AddTestCaseProcessor.genaction = this;
		launcher.addProcessor(new AddTestCaseProcessor());
		launcher.run();
		addResult("测试类: " + outputFolder);
	}

	private static String readTemplate() throws IOException {
		try (InputStream in = GenAction.class.getResourceAsStream("/template/TestCase.java")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public void addLog(String log) {
		System.out.println(log);
	}

	public void addResult(String result) {
		System.out.println(result);
		results.add(result);
	}

	/**
	 * Replaces the last result line, e.g. the coverage progress.
	 */
	public void updateResult(String result) {
		System.out.println(result);
		// On an empty list the line is simply added.
		if (!results.isEmpty()) {
			results.remove(results.size() - 1);
		}
		results.add(result);
	}
}
