/*
 * Turns a map of test cases into an XML file. The root `project` holds one `eventsflow` per case,
 * numbered from 0 in the map's iteration order. The constructor keeps the map. `outputXMLFile`
 * builds a dom4j document, passes each case's step list to `addCase`, then writes the result as
 * UTF-8. `addCase` walks the steps in order and emits `event` elements that share one running
 * order counter. A step with no navigation flow becomes a short system-event record. Any other
 * step gets a component description, plus an operation type and data chosen by the trigger event's
 * class.
 */
package ObtaNex.tools;

import ObtaNex.core.Action;
import ObtaNex.core.Event;
import ObtaNex.core.ViewContainer;
import ObtaNex.core.ViewElement;
import ObtaNex.extension.EditText;
import ObtaNex.extension.Field;
import ObtaNex.extension.FormComponent;
import ObtaNex.extension.ListComponent;
import ObtaNex.extension.OnInputEvent;
import ObtaNex.extension.OnSelectEvent;
import ObtaNex.extension.OnSubmitEvent;
import ObtaNex.extension.Picker;
import ObtaNex.extension.Spinner;
import ObtaNex.mobileExtension.MobileElementEvent;
import ObtaNex.mobileExtension.MobileSystemEvent;
import ObtaNex.mobileExtension.mobileComponentExt.Button;
import ObtaNex.mobileExtension.mobileComponentExt.CompoundButton;
import ObtaNex.mobileExtension.mobileComponentExt.CustomComponent;
import ObtaNex.mobileExtension.mobileComponentExt.Icon;
import ObtaNex.mobileExtension.mobileComponentExt.Image;
import ObtaNex.mobileExtension.mobileComponentExt.MenuItem;
import ObtaNex.mobileExtension.mobileComponentExt.Notification;
import ObtaNex.mobileExtension.mobileComponentExt.ProgressBar;
import ObtaNex.mobileExtension.mobileComponentExt.SettingItem;
import ObtaNex.mobileExtension.mobileComponentExt.Text;
import ObtaNex.mobileExtension.mobileContainerExt.Drawer;
import ObtaNex.mobileExtension.mobileContainerExt.IFMLWeb;
import ObtaNex.mobileExtension.mobileContainerExt.Screen;
import ObtaNex.mobileExtension.mobileContainerExt.Scroller;
import ObtaNex.mobileExtension.mobileContainerExt.ToolBar;
import ObtaNex.ownExtension.StepCarrier;
import ObtaNex.ownExtension.TestCaseCarrier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Holds no state except the case map, so one instance can write the same cases to several files;
 * each call rebuilds the document from scratch.
 */
public class XMLGenerator {

    /**
     * Maps a case key to its carrier. The keys are only used to look carriers up; they never reach
     * the XML. A null map yields a document holding just an empty `project` root.
     */
    private Map<String, TestCaseCarrier> caseList = null;

    /**
     * Stores the given map itself, so entries added or removed before `outputXMLFile` runs show up
     * in the written file.
     */
    public XMLGenerator(Map<String, TestCaseCarrier> list) {
        caseList = list;
    }

    /**
     * output a xml file
     *
     * @param outputFile
     */
    public void outputXMLFile(File outputFile) {
        // create the xml document
        Document document = DocumentHelper.createDocument();
        // Every `eventsflow` is attached under this single root, and the root is the only
        // top-level element the file ever has.
        Element project = document.addElement("project");
        if (caseList != null) {
            int i = 0;
            // The ids follow the keySet iteration order. With a `HashMap` that order is
            // unspecified, so the same cases can get different ids between runs; a `LinkedHashMap`
            // keeps insertion order.
            for (String key : caseList.keySet()) {
                Element eventsflow = project.addElement("eventsflow");
                // The counter is turned into text by string concatenation, giving ids "0", "1",
                // "2" for three cases.
                eventsflow.addAttribute("id", i + "");
                // Each key must map to a non-null carrier with a non-null `carriers` list;
                // otherwise `addCase` fails on the lookup or on `size()`.
                addCase(eventsflow, caseList.get(key).carriers);
                i++;
            }
        }

        // 写文件
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFile), "UTF-8"))) {
            // Created with dom4j's default format, so the output is not pretty-printed. The
            // encoding comes from the `OutputStreamWriter` above.
            XMLWriter output = new XMLWriter(writer);
            // The writer is closed on success and also when write throws.
            output.write(document);
            // Flushes the dom4j writer. The try-with-resources then closes the `BufferedWriter`
            // again on the way out.
            output.close();
        } catch (IOException e) {
            // Failures are only printed and the method returns normally. A caller cannot tell that
            // the file may be missing or incomplete.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Step by step to generate information streams
     *
     * @param parentElement
     * @param stepList
     */
    private void addCase(Element parentElement, List<StepCarrier> stepList) {

        // Counts emitted events within one case and restarts at 0 for each `eventsflow`. Action
        // steps do not use a number, while a multi-field submit uses two. Example: steps [Action,
        // touch, multi-field submit] get orders 0, 1 and 2.
        int orderNum = 0;
        for (int i = 0; i < stepList.size(); i++) {
            StepCarrier nowCarrier = stepList.get(i);
            ViewElement triggerElement = nowCarrier.getTriggerElement();
            Event triggerEvent = nowCarrier.getTriggerEvent();
            // action steps produce no event of their own
            if (!(triggerElement instanceof Action)) {

                // With no navigation flow, the step is written as a bare system event with no
                // component. `triggerEvent` must be non-null here because its inter id is read.
                if (nowCarrier.getNavigaTionFlow() == null) {
                    Element event = parentElement.addElement("event");
                    Element order = event.addElement("order");
                    Element innerID = event.addElement("innerID");
                    // The "SystemEvent-" prefix keeps these ids apart from the plain numeric
                    // navigation-flow ids written in the other branch.
                    innerID.setText("SystemEvent-" + triggerEvent.getInterId());
                    Element operationType = event.addElement("operationType");
                    // Uses the runtime class's simple name, so a subclass of an event type appears
                    // under its own name rather than the parent's.
                    operationType.setText(triggerEvent.getClass().getSimpleName());
                    if (triggerEvent instanceof MobileSystemEvent) {

                        Element reference = event.addElement("reference");
                        // Concatenating with "" turns the event type into text, and writes "null"
                        // when the type is null.
                        reference.setText(((MobileSystemEvent) triggerEvent).getMobileSystemEventType() + "");
                    }
                    // The `order` element was added first, so it stays the first child even though
                    // its text is set last.
                    order.setText(orderNum + "");
                    orderNum++;
                } else {
                    // Child order is fixed: order, innerID, eventName, component, then
                    // operationType, followed by optional dataList, reference, choice, waitTime
                    // and choseList elements.
                    Element event = parentElement.addElement("event");
                    Element order = event.addElement("order");
                    order.setText(orderNum + "");
                    orderNum++;
                    Element innerID = event.addElement("innerID");
                    // The id comes from the navigation flow, not from the event. In the system
                    // branch, by contrast, the id comes from the event.
                    innerID.setText(nowCarrier.getNavigaTionFlow().getInterId() + "");
                    Element eventName = event.addElement("eventName");
                    eventName.setText(nowCarrier.getTriggerEvent().getName() + "");
                    Element component = event.addElement("component");
                    Element componentType = component.addElement("type");
                    // `CompoundButton` is only tested inside the `Button` test. An element that is
                    // a `CompoundButton` but not a `Button` matches neither check here.
                    if (triggerElement instanceof Button) {
                        if (triggerElement instanceof CompoundButton) {
                            componentType.setText("CompoundButton");
                        } else {
                            componentType.setText("Button");
                        }
                    } else if (triggerElement instanceof Text) {
                        componentType.setText("Text");
                    } else if (triggerElement instanceof Image || triggerElement instanceof Icon) {
                        componentType.setText("Image");
                    } else if (triggerElement instanceof FormComponent) {
                        // `EditText` and any unlisted `FormComponent` both end up as "Form"; only
                        // `Spinner` and `Picker` get their own names.
                        if (triggerElement instanceof EditText) {
                            componentType.setText("Form");
                        } else if (triggerElement instanceof Spinner) {
                            componentType.setText("Spinner");
                        } else if (triggerElement instanceof Picker) {
                            componentType.setText("Picker");
                            // `Picker` is the only form component that carries a `subtype` child.
                            Element subComponentType = component.addElement("subtype");
                            subComponentType.setText(((Picker) triggerElement).getSubtype());
                        } else {
                            componentType.setText("Form");
                        }
                    } else if (triggerElement instanceof ListComponent) {
                        componentType.setText("List");
                        // The `subtype` element is always created for lists. It is left empty when
                        // the list has no subtype.
                        Element subComponentType = component.addElement("subtype");
                        if (((ListComponent) triggerElement).getSubtype() != null) {
                            subComponentType.setText(((ListComponent) triggerElement).getSubtype());
                        }
                    } else if (triggerElement instanceof ProgressBar) {
                        componentType.setText("ProgressBar");
                    } else if (triggerElement instanceof CustomComponent) {
                        componentType.setText("CustomComponent");
                    } else if (triggerElement instanceof Screen) {
                        // `Screen`, `ToolBar`, `Scroller` and `Drawer` all share the "Screen"
                        // type. An element matching no branch leaves `type` empty.
                        componentType.setText("Screen");
                    } else if (triggerElement instanceof ToolBar) {
                        componentType.setText("Screen");
                    } else if (triggerElement instanceof Scroller) {
                        componentType.setText("Screen");
                    } else if (triggerElement instanceof Drawer) {
                        componentType.setText("Screen");
                    } else if (triggerElement instanceof Notification) {
                        componentType.setText("Notification");
                    } else if (triggerElement instanceof SettingItem) {
                        componentType.setText("SettingItem");
                    } else if (triggerElement instanceof MenuItem) {
                        componentType.setText("MenuItem");
                    }

                    // Name, id and text are each written only when non-null, so matching on the
                    // consumer side must cope with any of them being absent.
                    if (triggerElement.getName() != null) {
                        Element componentName = component.addElement("name");
                        componentName.setText(triggerElement.getName());
                    }
                    if (triggerElement.getId() != null) {
                        Element componentId = component.addElement("id");
                        componentId.setText(triggerElement.getId());
                    }
                    if (triggerElement.getText() != null) {
                        Element componentText = component.addElement("text");
                        componentText.setText(triggerElement.getText());
                    }
                    // An index of 0 is treated as "not set" here. The data blocks further down use
                    // -1 instead, so an index of 0 does appear there.
                    if (triggerElement.getIndex() != 0) {
                        Element componentId = component.addElement("index");
                        componentId.setText(triggerElement.getIndex() + "");
                    }
                    // Always present, even when empty, which happens with no parent or a parent
                    // that is neither `Screen` nor `IFMLWeb`.
                    Element parentType = component.addElement("parenttype");
                    ViewElement viewparent = triggerElement.getParentElement();
                    if (viewparent != null) {
                        // The type test runs first and the name test second, so the name can
                        // override it. A `Screen` named "login-web" ends up as "web".
                        if (viewparent instanceof Screen) {
                            parentType.setText("screen");
                        } else if (viewparent instanceof IFMLWeb) {
                            parentType.setText("web");
                        }

                        // Only `ViewContainer` parents take part in the name test; any other
                        // parent keeps the result of the type checks above.
                        if (viewparent instanceof ViewContainer) {
                            String tempName = viewparent.getName();
                            if (tempName != null && tempName.endsWith("-web")) {
                                parentType.setText("web");
                            }
                        }
                    }


                    // Stays empty when the trigger event matches none of the four event classes
                    // below.
                    Element operationType = event.addElement("operationType");
                    if (triggerEvent instanceof OnSubmitEvent) {
                        operationType.setText("Input");
                        // Each key is a field and each value is the text to enter into it. A null
                        // or empty map yields no `dataList` at all.
                        Map<Field, String> inputValues = nowCarrier.getInputField();
                        if (inputValues != null && !inputValues.isEmpty()) {
                            Element dataList = event.addElement("dataList");
                            // Multi-field components, such as forms, get one `data` entry per
                            // field and a trailing submit event. `EditText` and `ProgressBar` are
                            // treated as a single value set on the element itself.
                            if (!(triggerElement instanceof EditText) && !(triggerElement instanceof ProgressBar)) {

                                for (Field field : inputValues.keySet()) {


                                    Element data = dataList.addElement("data");
                                    if (field.getName() != null) {
                                        Element dataName = data.addElement("name");
                                        dataName.setText(field.getName());
                                    }
                                    // A hint index of -1 means "not set", so the `index` child is
                                    // left out.
                                    if (-1 != field.getHintindex()) {
                                        Element dataName = data.addElement("index");
                                        dataName.setText(field.getHintindex() + "");
                                    }
                                    if (field.getId() != null) {
                                        Element dataId = data.addElement("id");
                                        dataId.setText(field.getId());
                                    }
                                    // Always present, even when the map holds a null value for the
                                    // field.
                                    Element dataValue = data.addElement("value");
                                    dataValue.setText(inputValues.get(field));

                                }

                                // The synthetic touch event is a sibling placed right after the
                                // input event. It takes the next order number, so an input at
                                // order 3 is followed by a submit at 4 and the next step at 5.
                                Element newevent = parentElement.addElement("event");
                                Element neworder = newevent.addElement("order");
                                neworder.setText(orderNum + "");
                                orderNum++;
                                Element newinnerID = newevent.addElement("innerID");
                                newinnerID.setText(nowCarrier.getNavigaTionFlow().getInterId() + "");
                                Element neweventName = newevent.addElement("eventName");
                                // Copies the text already written for the input event, keeping
                                // both events under the same name.
                                neweventName.setText(eventName.getText());
                                Element newcomponent = newevent.addElement("component");
                                Element newoperationType = newevent.addElement("operationType");
                                newoperationType.setText("Touch");
                                Element newcomponentSubtype = newevent.addElement("reference");
                                newcomponentSubtype.setText("submit");
                                // The component is filled after `operationType` and `reference`
                                // were added. It still appears before them because it was attached
                                // to the event first.
                                Element newcomponentType = newcomponent.addElement("type");
                                newcomponentType.setText("Button");
                                if (triggerElement.getName() != null) {
                                    Element newcomponentName = newcomponent.addElement("name");
                                    newcomponentName.setText(triggerElement.getName());
                                }
                                if (triggerElement.getId() != null) {
                                    Element newcomponentId = newcomponent.addElement("id");
                                    newcomponentId.setText(triggerElement.getId());
                                }
                                if (triggerElement.getText() != null) {
                                    Element newcomponentText = newcomponent.addElement("text");
                                    newcomponentText.setText(triggerElement.getText());
                                }
                                if (triggerElement.getIndex() != 0) {
                                    Element newcomponentId = newcomponent.addElement("index");
                                    newcomponentId.setText(triggerElement.getIndex() + "");
                                }
                                // Repeats the parent-type rule of the input event, so both events
                                // agree on "screen" or "web".
                                Element newparentType = newcomponent.addElement("parenttype");
                                if (viewparent != null) {
                                    if (viewparent instanceof Screen) {
                                        newparentType.setText("screen");
                                    } else if (viewparent instanceof IFMLWeb) {
                                        newparentType.setText("web");
                                    }

                                    if (viewparent instanceof ViewContainer) {
                                        String tempName = viewparent.getName();
                                        if (tempName != null && tempName.endsWith("-web")) {
                                            newparentType.setText("web");
                                        }
                                    }
                                }
                                // The wait time belongs to the trailing submit, so the pause
                                // happens after submitting rather than between input and submit.
                                if (nowCarrier.getWaitTime() > 0) {
                                    Element waitTime = newevent.addElement("waitTime");
                                    waitTime.setText(nowCarrier.getWaitTime() + "");
                                }
                            } else {

                                // The single value is described by the trigger element itself,
                                // since no per-field data is written for this path.
                                Element data = dataList.addElement("data");
                                if (triggerElement.getName() != null) {
                                    Element dataName = data.addElement("name");
                                    dataName.setText(triggerElement.getName());
                                }
                                // Here only -1 is skipped, so an index of 0 is written, unlike in
                                // the component block above.
                                if (-1 != triggerElement.getIndex()) {
                                    Element dataName = data.addElement("index");
                                    dataName.setText(triggerElement.getIndex() + "");
                                }
                                if (triggerElement.getId() != null) {
                                    Element dataId = data.addElement("id");
                                    dataId.setText(triggerElement.getId());
                                }
                                Element dataValue = data.addElement("value");
                                // Each pass overwrites the text, so only the value of the last
                                // field in iteration order is kept. With one entry, that entry's
                                // value is written.
                                for (Field field : inputValues.keySet()) {
                                    dataValue.setText(inputValues.get(field));
                                }
                            }
                        }
                    } else if (triggerEvent instanceof OnInputEvent) {
                        operationType.setText("Input");
                        Map<Field, String> inputValues = nowCarrier.getInputField();
                        if (inputValues != null && !inputValues.isEmpty()) {
                            Element dataList = event.addElement("dataList");
                            // Same split as for submit, but no trailing touch event is added in
                            // either path.
                            if (!(triggerElement instanceof EditText) && !(triggerElement instanceof ProgressBar)) {

                                for (Field field : inputValues.keySet()) {


                                    Element data = dataList.addElement("data");
                                    if (field.getName() != null) {
                                        Element dataName = data.addElement("name");
                                        dataName.setText(field.getName());
                                    }
                                    if (-1 != field.getHintindex()) {
                                        Element dataName = data.addElement("index");
                                        dataName.setText(field.getHintindex() + "");
                                    }
                                    if (field.getId() != null) {
                                        Element dataId = data.addElement("id");
                                        dataId.setText(field.getId());
                                    }
                                    Element dataValue = data.addElement("value");
                                    dataValue.setText(inputValues.get(field));
                                }
                            } else {
                                Element data = dataList.addElement("data");
                                if (triggerElement.getName() != null) {
                                    Element dataName = data.addElement("name");
                                    dataName.setText(triggerElement.getName());
                                }
                                if (-1 != triggerElement.getIndex()) {
                                    Element dataName = data.addElement("index");
                                    dataName.setText(triggerElement.getIndex() + "");
                                }
                                if (triggerElement.getId() != null) {
                                    Element dataId = data.addElement("id");
                                    dataId.setText(triggerElement.getId());
                                }
                                Element dataValue = data.addElement("value");
                                for (Field field : inputValues.keySet()) {
                                    dataValue.setText(inputValues.get(field));
                                }
                                // For a single-field OnInputEvent the wait time is added here, and
                                // the shared check below skips events that already carry one.
                                if (nowCarrier.getWaitTime() > 0) {
                                    Element waitTime = event.addElement("waitTime");
                                    waitTime.setText(nowCarrier.getWaitTime() + "");
                                }
                            }
                        }
                    } else if (triggerEvent instanceof OnSelectEvent) {
                        // Select data goes into a `reference` element that is always added, even
                        // when all three attributes are null and it stays empty.
                        operationType.setText("Select");

                        Element reference = event.addElement("reference");
                        String targetElementStr = ((OnSelectEvent) triggerEvent).getTargetElementstr();
                        if (targetElementStr != null) {
                            Element targerElementStrEle = reference.addElement("targetElementStr");
                            targerElementStrEle.setText(targetElementStr);
                        }
                        String range = ((OnSelectEvent) triggerEvent).getRange();
                        if (range != null) {
                            Element rangeElement = reference.addElement("range");
                            rangeElement.setText(range);
                        }

                        String eventType = ((OnSelectEvent) triggerEvent).getEventType();
                        if (eventType != null) {
                            Element rangeElement = reference.addElement("eventType");
                            rangeElement.setText(eventType);
                        }

                        Map<Field, String> choices = nowCarrier.getInputField();
                        if (choices != null && !choices.isEmpty()) {
                            // Each kept entry adds a `choice` and `choiceType` pair directly under
                            // the event, so several choices appear as alternating siblings.
                            for (Map.Entry<Field, String> entry : choices.entrySet()) {
                                String value = entry.getValue();
                                // A choice is skipped when its value equals the field name,
                                // ignoring case, and also when it is null or empty. A Field with a
                                // null name never matches its value.
                                if (entry.getKey().getName() == null || !entry.getKey().getName().equalsIgnoreCase(value)) {
                                    if (value != null && !value.equals("")) {
                                        // Example: a field named "City" with value "city" is
                                        // skipped, while the value "Paris" is written along with
                                        // the field's type name.
                                        Element choice = event.addElement("choice");
                                        choice.setText(value);
                                        // the field's UML type, e.g. Integer for a row number
                                        Element choiceType = event.addElement("choiceType");
                                        choiceType.setText(entry.getKey().getTypeName());
                                    }
                                }

                            }
                        }
                    } else if (triggerEvent instanceof MobileElementEvent) {

                        // A `MobileElementEvent` with a null event type throws here. `DOUBLETAP`,
                        // `PINCH`, `SPREAD` and `default` write no reference.
                        switch (((MobileElementEvent) triggerEvent).getEventType()) {
                            case TOUCH:
                                operationType.setText("Touch");
                                break;
                            case CLICK:
                                operationType.setText("Click");
                                break;

                            case LONGPRESS:

                                operationType.setText("LongPress");
                                Element reference = event.addElement("reference");
                                // The reference is the first number in the event name, which must
                                // be non-null.
                                String temp = triggerEvent.getName();
                                boolean isNum = false;
                                String number = "";
                                // Digits start the number, and dots are kept only once a digit has
                                // been seen. The first other character after the number ends the
                                // scan. Example: "longpress 2.5s" gives "2.5"; a name with no
                                // digits gives an empty reference.
                                for (int num = 0; num < temp.length(); num++) {
                                    if (temp.charAt(num) >= '0' && temp.charAt(num) <= '9') {
                                        number = number + temp.charAt(num);
                                        isNum = true;
                                    } else {
                                        if (isNum) {
                                            if (temp.charAt(num) == '.') {
                                                number = number + temp.charAt(num);
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }

                                reference.setText(number);
                                break;
                            case SWIPE:
                                operationType.setText("Swipe");
                                Element referenceSwipe = event.addElement("reference");
                                // `temp` was declared in the `LONGPRESS` case. Switch cases share
                                // one scope, so this and the `SCROLL` case reuse variables from
                                // earlier cases; wrapping a case in braces would break later ones.
                                temp = triggerEvent.getName();
                                String subtemp = "";
                                // Takes the text between the first "(" and the first ")", splits
                                // it on "-", and joins the trimmed parts, each after a space.
                                // Example: "(100 - 200)" gives " 100 200".
                                if (temp.contains("(") && temp.contains(")")) {
                                    subtemp = temp.substring(temp.indexOf("(") + 1, temp.indexOf(")"));
                                    String[] tempList = subtemp.split("-");
                                    subtemp = "";
                                    for (String part : tempList) {
                                        subtemp = subtemp + " " + part.trim();
                                    }
                                }
                                // The direction checks run in the order left, right, up, down,
                                // each as a substring test in three casings. A name holding "left"
                                // and "up" becomes "left". With no match, the whole name is kept.
                                if (temp.contains("left") || temp.contains("Left") || temp.contains("LEFT")) {
                                    temp = "left";
                                } else if (temp.contains("right") || temp.contains("Right") || temp.contains("RIGHT")) {
                                    temp = "right";
                                } else if (temp.contains("up") || temp.contains("Up") || temp.contains("UP")) {
                                    temp = "up";
                                } else if (temp.contains("down") || temp.contains("Down") || temp.contains("DOWN")) {
                                    temp = "down";
                                }
                                // Example: "swipe Left (100 - 200)" gives the reference "left 100
                                // 200"; with no parentheses it is just "left".
                                temp = temp + subtemp;
                                referenceSwipe.setText(temp);
                                break;
                            case SCROLL:
                                operationType.setText("Scroll");
                                // The same parsing as for swipe, writing into the `reference`
                                // variable declared in the `LONGPRESS` case.
                                reference = event.addElement("reference");
                                temp = triggerEvent.getName();
                                subtemp = "";
                                if (temp.contains("(") && temp.contains(")")) {
                                    subtemp = temp.substring(temp.indexOf("(") + 1, temp.indexOf(")"));
                                    String[] tempList = subtemp.split("-");
                                    subtemp = "";
                                    for (String part : tempList) {
                                        subtemp = subtemp + " " + part.trim();
                                    }
                                }
                                if (temp.contains("left") || temp.contains("Left") || temp.contains("LEFT")) {
                                    temp = "left";
                                } else if (temp.contains("right") || temp.contains("Right") || temp.contains("RIGHT")) {
                                    temp = "right";
                                } else if (temp.contains("up") || temp.contains("Up") || temp.contains("UP")) {
                                    temp = "up";
                                } else if (temp.contains("down") || temp.contains("Down") || temp.contains("DOWN")) {
                                    temp = "down";
                                }
                                temp = temp + subtemp;
                                reference.setText(temp);
                                break;
                            case DOUBLETAP:
                                operationType.setText("DoubleTap");
                                break;
                            case PINCH:
                                operationType.setText("Pinch");
                                break;
                            case SPREAD:
                                operationType.setText("Spread");
                                break;
                            case CUSTOM:
                                operationType.setText("Custom");
                                // Custom trigger data goes into two child elements of `reference`,
                                // rather than into the reference's own text as with swipe or
                                // scroll.
                                reference = event.addElement("reference");
                                Element triggerTypeElement = reference.addElement("triggerType");
                                // The cast requires the trigger element to be a `CustomComponent`
                                // whenever the event type is `CUSTOM`; any other element throws
                                // `ClassCastException`.
                                triggerTypeElement.setText(((CustomComponent) triggerElement).getTriggerType());
                                Element triggerParamElement = reference.addElement("triggerParam");
                                triggerParamElement.setText(((CustomComponent) triggerElement).getTriggerParam());
                                break;


                            default:
                                break;
                        }
                    }
                    // OnSubmitEvent is excluded because its wait time, if any, was already placed
                    // on the trailing submit event, except in the EditText/ProgressBar submit path,
                    // which has no trailing event. Events already carrying a waitTime are skipped.
                    if (nowCarrier.getWaitTime() > 0 && event.element("waitTime") == null
                            && (!(triggerEvent instanceof OnSubmitEvent) || triggerElement instanceof EditText || triggerElement instanceof ProgressBar)) {
                        // The wait time, when written here, comes after every other child except
                        // `choseList`.
                        Element waitTime = event.addElement("waitTime");
                        waitTime.setText(nowCarrier.getWaitTime() + "");
                    }
                    // Written only for positive values, so 0 and negative counts leave no
                    // `choseList` element.
                    if (nowCarrier.getChoseList() > 0) {
                        Element waitTime = event.addElement("choseList");
                        waitTime.setText(nowCarrier.getChoseList() + "");
                    }

                }
            }
        }
    }
}
