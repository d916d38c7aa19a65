/*
 * Parses an XML file of test cases into a list of cases, each an ordered list of UserBehavior
 * objects. The constructor does all the work: readXMLFile loads the document, getTestList walks
 * the root's children as cases and each case's children as events, and getBehavior turns one event
 * element into a component, an operation, a wait time, a chosen list index and an event name. The
 * getter then hands out the finished nested list.
 */
package lorsanor.main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import lorsanor.androidenum.ComponentType;
import lorsanor.component.Component;
import lorsanor.operation.Click;
import lorsanor.operation.Custom;
import lorsanor.operation.DoubleTap;
import lorsanor.operation.Input;
import lorsanor.operation.LongPress;
import lorsanor.operation.Operation;
import lorsanor.operation.Pinch;
import lorsanor.operation.Scroll;
import lorsanor.operation.Select;
import lorsanor.operation.Spread;
import lorsanor.operation.Swipe;
import lorsanor.other.InputValue;

public class XMLReader {
	/**
	 * Outer index is the case's position under the root and inner index is the event's position in
	 * that case; it is filled once by the constructor and may be replaced wholesale through
	 * setTestList.
	 */
	private List<List<UserBehavior>> testList = null;
	private String xmlFileName = null;

	/**
	 * Parsing happens eagerly here, so the file must exist and be readable when the reader is
	 * built.
	 */
	public XMLReader(String fileName) {
		this.xmlFileName = fileName;
		Element root = readXMLFile(xmlFileName);
		testList = getTestList(root);
	}

	private Element readXMLFile(String fileName) {
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			// These three features stop the parser from resolving external general entities,
			// external parameter entities and external DTDs, so only the named file's own content
			// is read.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			document = reader.read(new File(fileName));
		} catch (DocumentException | SAXException e) {
			e.printStackTrace();
		}
		return document.getRootElement();
	}

	/**
	 * Also assigns the field directly, and the constructor assigns the returned list again, so
	 * both end up pointing at the same list.
	 */
	private List<List<UserBehavior>> getTestList(Element rootElement) {
		List<Element> eventFlowList = rootElement.elements();

		testList = new ArrayList<List<UserBehavior>>();

		// Cases are numbered from zero in document order, so the third child of the root gets
		// caseId 2.
		int caseId = 0;
		for (Element eventFlow : eventFlowList) {
			List<Element> eventList = eventFlow.elements();
			List<UserBehavior> temp = new ArrayList<UserBehavior>();
			int innerId = 0;
			for (Element event : eventList) {
				// The innerID text from the XML is stored separately from the positional innerId
				// counter; for example, the second event always gets innerId 1, whatever its
				// innerID element says.
				String innerID = event.elementText("innerID");
				UserBehavior tempBehavior = getBehavior(caseId, innerId, event);
				tempBehavior.setInnerId(innerID);
				temp.add(tempBehavior);
				innerId++;
			}
			testList.add(temp);
			caseId++;
		}
		return testList;
	}

	/**
	 * Builds one UserBehavior from an event element, reading child elements by name; any child
	 * that is absent comes back from elementText as null.
	 */
	private UserBehavior getBehavior(int caseId, int innerId, Element eventElement) {

		/////////// component
		Element component = eventElement.element("component");

		Component innerComponent = null;
		Operation innerOperation = null;
		// An event without a component element produces a behavior whose component is null.
		if (component != null) {
			String type = component.elementText("type");
			String name = component.elementText("name");
			String id = component.elementText("id");
			String text = component.elementText("text");
			String index = component.elementText("index");
			String subtype = component.elementText("subtype");
			String parenttype = component.elementText("parenttype");
			// A type string matching no case leaves innerComponent null; only List, Form and
			// Picker pass their subtype on, while every other case passes null.
			switch (type) {
			case "Screen":
				innerComponent = new Component(id, name, text, index, ComponentType.SCREEN, null,parenttype);
				break;
			case "Image":
				innerComponent = new Component(id, name, text, index, ComponentType.IMAGE, null,parenttype);
				break;
			case "Text":
				innerComponent = new Component(id, name, text, index, ComponentType.TEXT, null,parenttype);
				break;
			case "List":
				innerComponent = new Component(id, name, text, index, ComponentType.LIST, subtype,parenttype);
				break;
			case "MenuItem":
				innerComponent = new Component(id, name, text, index, ComponentType.MENUITEM, null,parenttype);
				break;
			case "Button":
				innerComponent = new Component(id, name, text, index, ComponentType.BUTTON, null,parenttype);
				break;
			case "CompoundButton":
				innerComponent = new Component(id, name, text, index, ComponentType.COMPOUNDBUTTON, null,parenttype);
				break;
			case "Form":
				innerComponent = new Component(id, name, text, index, ComponentType.FORM, subtype,parenttype);
				break;
			case "Spinner":
				innerComponent = new Component(id, name, text, index, ComponentType.SPINNER, null,parenttype);
				break;
			case "ProgressBar":
				innerComponent = new Component(id, name, text, index, ComponentType.PROGRESSBAR, null,parenttype);
				break;
			case "Picker":
				innerComponent = new Component(id, name, text, index, ComponentType.PICKER, subtype,parenttype);
				break;
			case "Icon":
				innerComponent = new Component(id, name, text, index, ComponentType.ICON, null,parenttype);
				break;
			case "CustomComponent":
				innerComponent = new Component(id, name, text, index, ComponentType.CUSTOMCOMPONENT, null,parenttype);
				break;
			case "ToolBar":
				innerComponent = new Component(id, name, text, index, ComponentType.SCREEN, null,parenttype);
				break;
			case "SettingItem":
				innerComponent = new Component(id, name, text, index, ComponentType.SETTINGITEM, null,parenttype);
				break;
			case "Notification":
				innerComponent = new Component(id, name, text, index, ComponentType.NOTIFICATION, null,parenttype);
				break;
			}
		}

		/////////// operation

		String opeType = eventElement.elementText("operationType");
		// A missing operationType, or a value matching no case, leaves innerOperation null.
		if (opeType != null) {
			switch (opeType) {
			case "Scroll":
				innerOperation = new Scroll(eventElement.elementText("reference"));
				break;

			// Touch passes the reference text to Click, while Click always passes null.
			case "Touch":
				innerOperation = new Click(eventElement.elementText("reference"));
				break;

			case "Click":
				innerOperation = new Click(null);
				break;

			case "Select":
				innerOperation = new Select();
				// The reference element is optional for Select, but choice and choiceType are read
				// from the event element itself whether or not a reference exists.
				Element reference = eventElement.element("reference");
				if (reference != null) {
					((Select) innerOperation).setTargetElementStr(reference.elementText("targetElementStr"));
					((Select) innerOperation).setRange(reference.elementText("range"));
					((Select) innerOperation).setEventType(reference.elementText("eventType"));
				}
				((Select) innerOperation).setChoice(eventElement.elementText("choice"));
				((Select) innerOperation).setChoiceType(eventElement.elementText("choiceType"));
				break;

			case "LongPress":
				innerOperation = new LongPress(eventElement.elementText("reference"));
				break;

			case "Swipe":
				innerOperation = new Swipe(eventElement.elementText("reference"));
				break;

			case "DoubleTap":
				innerOperation = new DoubleTap();
				break;

			case "Pinch":
				innerOperation = new Pinch();
				break;

			case "Spread":
				innerOperation = new Spread();
				break;

			case "Input":
				Element datalist = eventElement.element("dataList");
				// Each child of dataList becomes one InputValue; note that the constructor
				// receives the value before the text.
				List<Element> datas = datalist.elements();
				List<InputValue> inputList = new ArrayList<>();
				for (Element data : datas) {
					String dataId = data.elementText("id");
					String dataName = data.elementText("name");
					String dataText = data.elementText("text");
					String dataIndex = data.elementText("index");
					String dataValue = data.elementText("value");
					inputList.add(new InputValue(dataId, dataName, dataValue,dataText, dataIndex));
				}
				innerOperation = new Input(inputList);
				break;
			case "MobileSystemEvent":
				// SystemEvent is MobileSystemEvent
				innerOperation = new lorsanor.operation.System();
				// Reuses the reference variable declared in the Select case, which Java switch
				// scoping allows; each case assigns it before reading it.
				reference = eventElement.element("reference");
				((lorsanor.operation.System) innerOperation).setSystemType(reference.getText());
				break;
			case "Custom":
				innerOperation = new Custom();
				reference = eventElement.element("reference");
				if (reference != null) {
					((Custom) innerOperation).setTriggerType(reference.elementText("triggerType"));
					((Custom) innerOperation).setTriggerParam(reference.elementText("triggerParam"));
				}
				break;

			}
		}
		String waitTimeStr = eventElement.elementText("waitTime");
		if (waitTimeStr != null) {
			// The wait time text must parse as an int, so "500" gives 500, while non-numeric text
			// throws NumberFormatException.
			innerOperation.setWaitTime(Integer.parseInt(waitTimeStr));
		}

		String eventName = eventElement.elementText("eventName");

		// add chose list
		String choseListStr = eventElement.elementText("choseList");
		// An empty choseList element is skipped like a missing one; "3" results in
		// setChoseList(3).
		if (choseListStr != null && !"".equals(choseListStr)) {
			innerOperation.setChoseList(Integer.parseInt(choseListStr));
		}

		return new UserBehavior(caseId, innerId, innerComponent, innerOperation, eventName);
	}

	/**
	 * Parses test.xml relative to the working directory and discards the result.
	 */
	public static void main(String arg[]) {
		new XMLReader("test.xml");
	}

	public List<List<UserBehavior>> getTestList() {
		return testList;
	}

	public void setTestList(List<List<UserBehavior>> testList) {
		this.testList = testList;
	}
}
