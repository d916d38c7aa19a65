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

public class XMLGenerator {

	private Map<String, TestCaseCarrier> caseList = null;

	public XMLGenerator(Map<String, TestCaseCarrier> list) {
		caseList = list;
	}

	/**
	 * Writes one "eventsflow" element per test case, numbered from 0 in the map's key iteration
	 * order. An IOException is only printed, so the caller cannot tell whether the file was
	 * written.
	 */
	public void outputXMLFile(File outputFile) {
		Document document = DocumentHelper.createDocument();
		Element project = document.addElement("project");
		// With a null case list the file still gets an empty "project" root.
		if (caseList != null) {
			int i = 0;
			for (String key : caseList.keySet()) {
				Element eventsflow = project.addElement("eventsflow");
				eventsflow.addAttribute("id", i + "");
				addCase(eventsflow, caseList.get(key).carriers);
				i++;
			}
		}
		try {
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(outputFile),
							"UTF-8"));
			XMLWriter output = new XMLWriter(writer);
			output.write(document);
			output.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Turns one test case's steps into "event" elements. "order" counts only the events actually
	 * emitted, so it can differ from the step index.
	 */
	private void addCase(Element parentElement, List<StepCarrier> stepList) {
		int orderNum = 0;
		for (int i = 0; i < stepList.size(); i++) {
			StepCarrier nowCarrier = stepList.get(i);
			ViewElement triggerElement = nowCarrier.getTriggerElement();
			Event triggerEvent = nowCarrier.getTriggerEvent();
			// Action steps produce no event and use up no order number. The next event gets the
			// number this step would have had.
			if (triggerElement instanceof Action) {
				continue;
			} else {
				// A step without a navigation flow is written as a system event. It gets only
				// order, an innerID prefixed with "SystemEvent-", the event class name and, for
				// MobileSystemEvent, its type. No component or wait time is written for it.
				if (nowCarrier.getNavigaTionFlow() == null) {
					Element event = parentElement.addElement("event");
					Element order = event.addElement("order");
					Element innerID = event.addElement("innerID");
					innerID.setText("SystemEvent-" + triggerEvent.getInterId());
					Element operationType = event.addElement("operationType");
					operationType.setText(triggerEvent.getClass()
							.getSimpleName());
					if (triggerEvent instanceof MobileSystemEvent) {
						Element reference = event.addElement("reference");
						reference.setText(((MobileSystemEvent) triggerEvent)
								.getMobileSystemEventType() + "");
					}
					// The order text is set after the other children are added, but the "order"
					// element was created first, so it still comes first in the output.
					order.setText(orderNum + "");
					orderNum++;
				} else {
					Element event = parentElement.addElement("event");
					Element order = event.addElement("order");
					order.setText(orderNum + "");
					orderNum++;
					Element innerID = event.addElement("innerID");
					innerID.setText(nowCarrier.getNavigaTionFlow()
							.getInterId()
							+ "");
					Element eventName = event.addElement("eventName");
					eventName.setText(nowCarrier.getTriggerEvent().getName()
							+ "");
					Element component = event.addElement("component");
					Element componentType = component.addElement("type");

					// CompoundButton is tested inside the Button branch, so a CompoundButton is
					// labelled "CompoundButton" and not "Button".
					if (triggerElement instanceof Button) {
						if (triggerElement instanceof CompoundButton) {
							componentType.setText("CompoundButton");
						} else {
							componentType.setText("Button");
						}
					}

					else if (triggerElement instanceof Text) {
						componentType.setText("Text");
					}

					else if (triggerElement instanceof Image
							|| triggerElement instanceof Icon) {
						componentType.setText("Image");
					} else if (triggerElement instanceof FormComponent) {
						if (triggerElement instanceof EditText) {
							componentType.setText("Form");
						} else if (triggerElement instanceof Spinner) {
							componentType.setText("Spinner");
						} else if (triggerElement instanceof Picker) {
							componentType.setText("Picker");
							Element subComponentType = component
									.addElement("subtype");
							subComponentType
									.setText(((Picker) triggerElement)
											.getSubtype());
						} else {
							componentType.setText("Form");
						}
					} else if (triggerElement instanceof ListComponent) {
						componentType.setText("List");
						Element subComponentType = component
								.addElement("subtype");
						// The "subtype" element is always added for lists and stays empty when the
						// list has no subtype.
						if (((ListComponent) triggerElement).getSubtype() != null) {
							subComponentType
									.setText(((ListComponent) triggerElement)
											.getSubtype());
						}
					} else if (triggerElement instanceof ProgressBar) {
						componentType.setText("ProgressBar");
					} else if (triggerElement instanceof CustomComponent) {
						componentType.setText("CustomComponent");
					} else if (triggerElement instanceof Screen) {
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
					// The component index is written only when non-zero, so index 0 is never
					// written here. In the data entries below, the test is against -1 instead, so
					// 0 is written there.
					if (triggerElement.getIndex() != 0) {
						Element componentId = component.addElement("index");
						componentId.setText(triggerElement.getIndex() + "");
					}

					// "parenttype" is always present. It is "screen" for a Screen parent and "web"
					// for an IFMLWeb parent. A ViewContainer parent whose name ends in "-web"
					// forces "web" even when the parent is a Screen. It stays empty when there is
					// no parent or no rule matches.
					Element parentType = component.addElement("parenttype");
					ViewElement viewparent = triggerElement.getParentElement();
					if (viewparent != null) {
						if (viewparent instanceof Screen) {
							parentType.setText("screen");
						} else if (viewparent instanceof IFMLWeb) {
							parentType.setText("web");
						}
						if (viewparent instanceof ViewContainer) {
							String tempName = viewparent.getName();
							if (tempName != null) {
								if (tempName.endsWith("-web")) {
									parentType.setText("web");
								}
							}
						}
					}

					Element operationType = event.addElement("operationType");
					// A submit step produces an "Input" event. For triggers other than EditText or
					// ProgressBar, it also produces a second event that touches the submit button.
					// That second event takes the next order number.
					if (triggerEvent instanceof OnSubmitEvent) {

						operationType.setText("Input");
						Map<Field, String> inputValues = nowCarrier
								.getInputField();
						if (inputValues != null && !inputValues.isEmpty()) {
							Element dataList = event.addElement("dataList");

							// EditText and ProgressBar take a single value, so exactly one "data"
							// entry is built from the trigger element itself, not from the fields.
							if ((triggerElement instanceof EditText)
									|| (triggerElement instanceof ProgressBar)) {
								Element data = dataList.addElement("data");
								if (triggerElement.getName() != null) {
									Element dataName = data.addElement("name");
									dataName.setText(triggerElement.getName());
								}
								if (-1 != triggerElement.getIndex()) {
									Element dataName = data.addElement("index");
									dataName.setText(triggerElement.getIndex()
											+ "");
								}
								if (triggerElement.getId() != null) {
									Element dataId = data.addElement("id");
									dataId.setText(triggerElement.getId());
								}
								Element dataValue = data.addElement("value");
								// Each pass overwrites the same "value" element, so only the last
								// value in the map's iteration order remains.
								for (Field field : inputValues.keySet()) {
									dataValue.setText(inputValues.get(field));
								}
							} else {
								// Any other trigger is treated as a form: one "data" entry per
								// field, identified by the field's name, hint index and id.
								for (Field field : inputValues.keySet()) {
									Element data = dataList.addElement("data");
									if (field.getName() != null) {
										Element dataName = data
												.addElement("name");
										dataName.setText(field.getName());
									}
									if (-1 != field.getHintindex()) {
										Element dataName = data
												.addElement("index");
										dataName.setText(field.getHintindex()
												+ "");
									}
									if (field.getId() != null) {
										Element dataId = data.addElement("id");
										dataId.setText(field.getId());
									}
									Element dataValue = data
											.addElement("value");
									dataValue.setText(inputValues.get(field));
								}

								// This extra event is added to the parent after the input event,
								// so it directly follows it in document order. It reuses the same
								// innerID and event name.
								Element newevent = parentElement
										.addElement("event");
								Element neworder = newevent
										.addElement("order");
								neworder.setText(orderNum + "");
								orderNum++;
								Element newinnerID = newevent
										.addElement("innerID");
								newinnerID.setText(nowCarrier
										.getNavigaTionFlow().getInterId()
										+ "");
								Element neweventName = newevent
										.addElement("eventName");
								neweventName.setText(eventName.getText() + "");
								Element newcomponent = newevent
										.addElement("component");

								// Here "operationType" and "reference" are added before "type" is
								// filled in on the component. The resulting child order differs
								// from the main event's layout.
								Element newoperationType = newevent
										.addElement("operationType");
								newoperationType.setText("Touch");
								Element newcomponentSubtype = newevent
										.addElement("reference");
								newcomponentSubtype.setText("submit");

								Element newcomponentType = newcomponent
										.addElement("type");
								newcomponentType.setText("Button");

								if (triggerElement.getName() != null) {
									Element newcomponentName = newcomponent
											.addElement("name");
									newcomponentName.setText(triggerElement
											.getName());
								}
								if (triggerElement.getId() != null) {
									Element newcomponentId = newcomponent
											.addElement("id");
									newcomponentId.setText(triggerElement
											.getId());
								}
								if (triggerElement.getText() != null) {
									Element newcomponentText = newcomponent
											.addElement("text");
									newcomponentText.setText(triggerElement
											.getText());
								}
								if (triggerElement.getIndex() != 0) {
									Element newcomponentId = newcomponent
											.addElement("index");
									newcomponentId.setText(triggerElement
											.getIndex()
											+ "");
								}
								Element newparentType = newcomponent
										.addElement("parenttype");
								if (viewparent != null) {
									if (viewparent instanceof Screen) {
										newparentType.setText("screen");
									} else if (viewparent instanceof IFMLWeb) {
										newparentType.setText("web");
									}
									if (viewparent instanceof ViewContainer) {
										String tempName = viewparent.getName();
										if (tempName != null) {
											if (tempName.endsWith("-web")) {
												newparentType.setText("web");
											}
										}
									}
								}

								// For submits, the wait time goes on the trailing button event,
								// which is why it is excluded again below.
								if (nowCarrier.getWaitTime() > 0) {
									Element waitTime = newevent
											.addElement("waitTime");
									waitTime.setText(nowCarrier.getWaitTime()
											+ "");
								}
							}
						}
					} else if (triggerEvent instanceof OnInputEvent) {

						operationType.setText("Input");
						Map<Field, String> inputValues = nowCarrier
								.getInputField();
						if (inputValues != null && !inputValues.isEmpty()) {
							Element dataList = event.addElement("dataList");

							if ((triggerElement instanceof EditText)
									|| (triggerElement instanceof ProgressBar)) {
								Element data = dataList.addElement("data");
								if (triggerElement.getName() != null) {
									Element dataName = data.addElement("name");
									dataName.setText(triggerElement.getName());
								}
								if (-1 != triggerElement.getIndex()) {
									Element dataName = data.addElement("index");
									dataName.setText(triggerElement.getIndex()
											+ "");
								}
								if (triggerElement.getId() != null) {
									Element dataId = data.addElement("id");
									dataId.setText(triggerElement.getId());
								}
								Element dataValue = data.addElement("value");
								for (Field field : inputValues.keySet()) {
									dataValue.setText(inputValues.get(field));
								}
								if (nowCarrier.getWaitTime() > 0) {
									Element waitTime = event
											.addElement("waitTime");
									waitTime.setText(nowCarrier.getWaitTime()
											+ "");
								}
							} else {
								for (Field field : inputValues.keySet()) {
									Element data = dataList.addElement("data");
									if (field.getName() != null) {
										Element dataName = data
												.addElement("name");
										dataName.setText(field.getName());
									}
									if (-1 != field.getHintindex()) {
										Element dataName = data
												.addElement("index");
										dataName.setText(field.getHintindex()
												+ "");
									}
									if (field.getId() != null) {
										Element dataId = data.addElement("id");
										dataId.setText(field.getId());
									}
									Element dataValue = data
											.addElement("value");
									dataValue.setText(inputValues.get(field));
								}
							}

						}
					} else if (triggerEvent instanceof OnSelectEvent) {
						// "reference" is always added for a select event, even if none of its
						// three optional children are set.
						operationType.setText("Select");
						Element reference = event.addElement("reference");
						String targetElementStr = ((OnSelectEvent) triggerEvent)
								.getTargetElementstr();
						if (targetElementStr != null) {
							Element targerElementStrEle = reference
									.addElement("targetElementStr");
							targerElementStrEle.setText(targetElementStr);
						}
						String range = ((OnSelectEvent) triggerEvent).getRange();
						if (range != null) {
							Element rangeElement = reference
									.addElement("range");
							rangeElement.setText(range);
						}
						String eventType = ((OnSelectEvent) triggerEvent)
								.getEventType();
						if (eventType != null) {
							Element rangeElement = reference
									.addElement("eventType");
							rangeElement.setText(eventType);
						}

						Map<Field, String> choices = nowCarrier
								.getInputField();
						if (choices != null && !choices.isEmpty()) {

							for (Map.Entry<Field, String> entry : choices.entrySet()) {
								String value = entry.getValue();
								// A choice is skipped when its value is null or empty, or when it
								// equals the field's own name, ignoring case. The field name is
								// read before the null test on the value.
								if (entry.getKey().getName()
										.equalsIgnoreCase(value) || value == null || value.equals("")) {
									continue;
								} else {
									// "choice" and "choiceType" are siblings added in pairs
									// directly under the event, not nested. Several choices give
									// an alternating sequence.
									Element choice = event
											.addElement("choice");
									Element choiceType = event
											.addElement("choiceType");
									choiceType.setText(entry.getKey()
											.getTypeName());
									choice.setText(value);
								}
							}
						}
					} else if (triggerEvent instanceof MobileElementEvent) {
						switch (((MobileElementEvent) triggerEvent)
								.getEventType()) {
						case DOUBLETAP:
							operationType.setText("DoubleTap");
							break;
						case SWIPE:
							operationType.setText("Swipe");
							Element swipereference = event
									.addElement("reference");
							// The reference becomes a direction followed by the parenthesised
							// parts, split on "-". For example, "Swipe Left (100 - 200)" gives
							// "left 100 200". Only the text between the first "(" and the first
							// ")" is used.
							String swipetemp = triggerEvent.getName();
							String swipesubtemp = "";
							if (swipetemp.contains("(")
									&& swipetemp.contains(")")) {
								swipesubtemp = swipetemp.substring(
										swipetemp.indexOf("(") + 1,
										swipetemp.indexOf(")"));
								String[] tempList = swipesubtemp.split("-");
								swipesubtemp = "";
								for (String swipetempstr : tempList) {
									swipesubtemp += " " + swipetempstr.trim();
								}
							}
							// The directions are tested in the order left, right, up, down, so a
							// name containing both "left" and "up" yields "left". Mixed case such
							// as "lEft" does not match. With no match, the whole original name is
							// kept and the numbers are appended to it.
							if (swipetemp.contains("left")
									|| swipetemp.contains("Left")
									|| swipetemp.contains("LEFT")) {
								swipetemp = "left";
							} else if (swipetemp.contains("right")
									|| swipetemp.contains("Right")
									|| swipetemp.contains("RIGHT")) {
								swipetemp = "right";
							} else if (swipetemp.contains("up")
									|| swipetemp.contains("Up")
									|| swipetemp.contains("UP")) {
								swipetemp = "up";
							} else if (swipetemp.contains("down")
									|| swipetemp.contains("Down")
									|| swipetemp.contains("DOWN")) {
								swipetemp = "down";
							}
							swipetemp += swipesubtemp;
							swipereference.setText(swipetemp);
							break;
						case LONGPRESS:
							operationType.setText("LongPress");
							Element pressreference = event
									.addElement("reference");
							// Takes the first run of digits in the name, plus any dots inside it,
							// as the press duration. For example, "long press 2.5s" gives "2.5". A
							// name without digits gives an empty reference.
							String temp = triggerEvent.getName();
							boolean isNum = false;
							String number = "";
							for (int num = 0; num < temp.length(); num++) {
								if (temp.charAt(num) >= 48
										&& temp.charAt(num) <= 57) { // 判断是否为数字
									number += temp.charAt(num);
									isNum = true;
								} else if (isNum) {// 判断是否为"."
									if (temp.charAt(num) == '.') {
										number += temp.charAt(num);
									} else {
										break;
									}
								}
							}
							pressreference.setText(number);
							break;
						case CLICK:
							operationType.setText("Click");
							break;
						case SCROLL:
							operationType.setText("Scroll");
							Element scrollreference = event
									.addElement("reference");
							// Same parsing as swipe. For example, "scroll down (3)" gives "down
							// 3".
							String scrolltemp = triggerEvent.getName();
							String scrollsubtemp = "";
							if (scrolltemp.contains("(")
									&& scrolltemp.contains(")")) {
								scrollsubtemp = scrolltemp.substring(
										scrolltemp.indexOf("(") + 1,
										scrolltemp.indexOf(")"));
								String[] tempList = scrollsubtemp.split("-");
								scrollsubtemp = "";
								for (String scrolltempstr : tempList) {
									scrollsubtemp += " ";
									scrollsubtemp += scrolltempstr.trim();
								}
							}
							if (scrolltemp.contains("left")
									|| scrolltemp.contains("Left")
									|| scrolltemp.contains("LEFT")) {
								scrolltemp = "left";
							} else if (scrolltemp.contains("right")
									|| scrolltemp.contains("Right")
									|| scrolltemp.contains("RIGHT")) {
								scrolltemp = "right";
							} else if (scrolltemp.contains("up")
									|| scrolltemp.contains("Up")
									|| scrolltemp.contains("UP")) {
								scrolltemp = "up";
							} else if (scrolltemp.contains("down")
									|| scrolltemp.contains("Down")
									|| scrolltemp.contains("DOWN")) {
								scrolltemp = "down";
							}
							scrolltemp += scrollsubtemp;
							scrollreference.setText(scrolltemp);
							break;
						case SPREAD:
							operationType.setText("Spread");
							break;
						case TOUCH:
							operationType.setText("Touch");
							break;
						case PINCH:
							operationType.setText("Pinch");
							break;
						case CUSTOM:
							operationType.setText("Custom");
							Element customreference = event
									.addElement("reference");
							Element customtriggerType = customreference
									.addElement("triggerType");
							// A CUSTOM event assumes the trigger element is a CustomComponent. Any
							// other element type makes this cast throw ClassCastException.
							customtriggerType
									.setText(((CustomComponent) triggerElement)
											.getTriggerType());
							Element customtriggerParam = customreference
									.addElement("triggerParam");
							customtriggerParam
									.setText(((CustomComponent) triggerElement)
											.getTriggerParam());
							break;
						}
					}
					// The wait time is skipped here for submit events, because the submit branch
					// already put it on its follow-up button event.
					if (nowCarrier.getWaitTime() > 0) {
						if((triggerEvent instanceof OnSubmitEvent)){
							
						}else{
							Element waitTime = event.addElement("waitTime");
							waitTime.setText(nowCarrier.getWaitTime() + "");
						}
					}
					// "choseList" is written only for positive values.
					if (nowCarrier.getChoseList() > 0) {
						Element choseList = event.addElement("choseList");
						choseList.setText(nowCarrier.getChoseList() + "");
					}
				}
			}
		}
	}

}
