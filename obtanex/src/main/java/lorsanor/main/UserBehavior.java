/*
 * Turns one recorded user action, a component paired with an operation, into lines of test-script
 * source text that drive the app through calls on a `solo` object. getTestStr switches on the
 * operation's type and casts the operation to the matching subclass. It then picks how to find the
 * component (numeric or string id, exact text, web id or name, index by component type, or screen
 * fractions) and appends statements in order to a fresh list. Many of these statements assign or
 * read a shared generated `view` variable, so their order matters. adjustToSpecialButton and
 * javaText are helpers for clicks and typed values, and component and operation must be set before
 * getTestStr runs.
 */
package lorsanor.main;

import java.util.ArrayList;
import java.util.List;

import lorsanor.androidenum.ComponentType;
import lorsanor.androidenum.Direction;
import lorsanor.androidenum.OperationType;
import lorsanor.component.Component;
import lorsanor.operation.Click;
import lorsanor.operation.Custom;
import lorsanor.operation.Input;
import lorsanor.operation.LongPress;
import lorsanor.operation.Operation;
import lorsanor.operation.Scroll;
import lorsanor.operation.Select;
import lorsanor.operation.Swipe;
import lorsanor.other.InputValue;

public class UserBehavior {
	
	/**
	 * Both order values start at -1 when unset; this class only stores and returns them and never
	 * reads them while building the script.
	 */
	private int caseOrder = -1;
	private int innerOrder = -1;
	/**
	 * Read by getTestStr to spot "back" and "menu" events on a SCREEN component; it is exposed
	 * through the getBehavoirName/setBehavoirName pair.
	 */
	private String eventName = null;
	/**
	 * Not set by the constructor, so it stays null until setInnerId is called.
	 */
	private String innerId = null;
	private Component component = null;
	private Operation operation = null;

	public UserBehavior(int caseOrder,int innerOrder,Component component,Operation operation,String eventName){
		this.caseOrder = caseOrder;
		this.innerOrder = innerOrder;
		this.component = component;
		this.operation = operation;
		this.eventName = eventName;
	}
	public int getCaseOrder() {
		return caseOrder;
	}
	public void setCaseOrder(int caseOrder) {
		this.caseOrder = caseOrder;
	}
	public int getInnerOrder() {
		return innerOrder;
	}
	public void setInnerOrder(int innerOrder) {
		this.innerOrder = innerOrder;
	}
	public Component getComponent() {
		return component;
	}
	public void setComponent(Component component) {
		this.component = component;
	}
	public Operation getOperation() {
		return operation;
	}
	public void setOperation(Operation operation) {
		this.operation = operation;
	}
	public String getBehavoirName() {
		return eventName;
	}
	public void setBehavoirName(String behavoirName) {
		this.eventName = behavoirName;
	}
	/**
	 * Returns the statements as strings without trailing semicolons. Each branch reads the
	 * component fields it needs, so component and operation must be non-null. Every returned list
	 * ends with an optional wait and then a fixed one-second pause.
	 */
	public List<String> getTestStr(){
		List<String> strList = new ArrayList<String>();
		OperationType opType = operation.getType();
		opType = operation.getType();
		switch(opType){
			case TOUCH:
			case CLICK:
					String str = null;
					// A back or menu event on a SCREEN component becomes a key press, whatever id
					// the component has.
					if("back".equalsIgnoreCase(eventName) && component.getType()==ComponentType.SCREEN){
						strList.add("solo.sendKey(KeyEvent.KEYCODE_BACK)");
						
						}else if("menu".equalsIgnoreCase(eventName) && component.getType()==ComponentType.SCREEN){
							strList.add("solo.sendKey(KeyEvent.KEYCODE_MENU)");
							
						}else if(component.getId()!=null && !"".equals(component.getId())){
						String id = component.getId();
						// Soft-keyboard GO/DONE/SEARCH, BACK and ActionBarHome ids are checked
						// first and take priority over every other id form.
						String tempstr = this.adjustToSpecialButton(id);
						if(tempstr!=null){
							str = tempstr;
						}else{
							// An id written as a pair in parentheses is a click at screen
							// fractions, e.g. "(0.3 0.7)" gives clickOnRate(0.3, 0.7).
							if(id.startsWith("(") && id.endsWith(")")){
								String temp = id.substring(1, id.length()-1);
								String[] position = temp.split(" ");
								strList.add("clickOnRate("+position[0]+", "+position[1]+")");
							}else{
								if(id.equalsIgnoreCase("back")){
									strList.add("solo.sendKey(KeyEvent.KEYCODE_BACK)");
								}else{
									// Several alternative ids joined by "|" pick one at random:
									// for "a|b|c", Math.random()*3 truncates to 0, 1 or 2, so each
									// id is chosen with equal chance.
									if(id.contains("|")){
										String[] tempIds = id.split("\\|");
										int randomNum = (int) (Math.random()*tempIds.length);
										id = tempIds[randomNum];
									}
									// A positive index picks the nth matching view, e.g. id "btn"
									// with index 2 gives view = solo.getView("btn", 2) followed by
									// solo.clickOnView(view).
									if(component.getIndex()>0){
										try{
											@SuppressWarnings("unused")
											int numId = Integer.parseInt(id);
											strList.add("view = solo.getView("+id+", "+component.getIndex()+")");
										}catch(NumberFormatException e){
											strList.add("view = solo.getView(\""+id+"\", " + component.getIndex() + ")");
										}
										str = "solo.clickOnView(view)";
									}else{
										// Inside web content the element is clicked by its DOM id,
										// and the two-second sleep fills the slot str would
										// otherwise hold.
										if("web".equals(component.getParenttype())){
											strList.add("solo.clickOnWebElement(By.id(\""+id+"\"))");
											
											str = "solo.sleep(2000)";
										}else{
											try{
												@SuppressWarnings("unused")
												int numId = Integer.parseInt(id);
												strList.add("view = solo.getView("+id+")");
											}catch(NumberFormatException e){
												strList.add("view = solo.getView(\""+id+"\")");
											}
											str = "solo.clickOnView(view)";
										}
										
									}
								}
							}
						}
					}else if(component.getText()!=null && !"".equals(component.getText())){
						if("web".equals(component.getParenttype())){
							strList.add("solo.clickOnWebElement(By.textContent(\""+component.getText()+"\"))");
						
							str = "solo.sleep(2000)";
						}else{
							// The ^ and $ anchors make the text lookup match the whole label
							// rather than any label that merely contains it.
							str = "solo.clickOnText(\"^"+component.getText()+"$\")";
						}
						
					}else{
						if("web".equals(component.getParenttype())){
							if(component.getName()!=null && !"".equals(component.getName())){
								strList.add("solo.clickOnWebElement(By.name(\""+component.getName()+"\"))");
							
								str = "solo.sleep(2000)";
							}
							// A web component with no name leaves the switch early, skipping
							// strList.add(str) and the submit pause, so it adds nothing here.
							if(str==null) break;
						}else{
							// With no id or text, the component type decides which nth widget is
							// clicked, and a SCREEN gets a tap at its centre (0.5, 0.5).
							switch(component.getType()){
							case BUTTON:
								str = "solo.clickOnButton("+component.getIndex()+")";
								break;
							case ICON:
								str = "solo.clickOnImageButton("+component.getIndex()+")";
								break;
							case IMAGE:
								str = "solo.clickOnImage("+component.getIndex()+")";
								break;
							case SCREEN:
								str = "clickOnRate(0.5, 0.5)";
								break;
							case COMPOUNDBUTTON:
								str = "solo.clickOnButton("+component.getIndex()+")";
								break;
								
							}	
						}
						
					}
					strList.add(str);
					// A click whose subtype is "submit" (any case) gets an extra two-second pause
					// so the submitted result can load.
					if(operation instanceof Click){
						Click trueOperation = (Click)operation;
						String isSubmit = trueOperation.getSubtype();
						if("submit".equalsIgnoreCase(isSubmit)){
							strList.add("solo.sleep(2000)");
						}
					}
					
					break;
			case SWIPE:
					// The cast assumes every SWIPE operation is a Swipe instance; otherwise a
					// ClassCastException is thrown.
					Swipe trueOperation = (Swipe)operation;
					String str2 = null;
					// A screen swipe passes a null view, and a component swipe first binds `view`
					// by id. Only RIGHT and LEFT produce a swipe line; other directions yield just
					// the trailing sleep.
					if(ComponentType.SCREEN == component.getType()){
						if(Direction.RIGHT == trueOperation.getDirection()){
							str2 = "scrollorswipe(null , Solo.RIGHT, "+trueOperation.getStart()+", "+trueOperation.getEnd()+")";
							strList.add(str2);
						}else if(Direction.LEFT==trueOperation.getDirection()){
							str2 = "scrollorswipe(null , Solo.LEFT, "+trueOperation.getStart()+", "+trueOperation.getEnd()+")";
							strList.add(str2);
						}
					}else{
						String id = component.getId();
						@SuppressWarnings("unused")
						String text = component.getText();
						// A component without an id gets no swipe line at all, only the two-second
						// sleep.
						if(id!=null && !"".equals(id)){
							try{
								@SuppressWarnings("unused")
								int numId =Integer.parseInt(id);
								strList.add("view = solo.getView("+id+")");
							}catch(NumberFormatException e){
								e.printStackTrace();
								strList.add("view = solo.getView(\""+id+"\")");
							}
							if(Direction.RIGHT == trueOperation.getDirection()){
								str2 = "scrollorswipe(view , Solo.RIGHT, "+trueOperation.getStart()+", "+trueOperation.getEnd()+")";
								strList.add(str2);
							}else if(Direction.LEFT==trueOperation.getDirection()){
								str2 = "scrollorswipe(view , Solo.LEFT, "+trueOperation.getStart()+", "+trueOperation.getEnd()+")";
								strList.add(str2);
							}
							
						}
						
					}
					strList.add("solo.sleep(2000)");
					break;
			case SCROLL:
					// Mirrors the swipe branch, but only the UP and DOWN directions emit a
					// scrollorswipe line.
					Scroll trueOperation1 = (Scroll)operation;
					String str3 = null;
					if(ComponentType.SCREEN == component.getType()){
						if(Direction.UP == trueOperation1.getDirection()){
							str3 = "scrollorswipe(null , Solo.UP, "+trueOperation1.getStart()+", "+trueOperation1.getEnd()+")";
							strList.add(str3);
						}else if(Direction.DOWN==trueOperation1.getDirection()){
							str3 = "scrollorswipe(null , Solo.DOWN, "+trueOperation1.getStart()+", "+trueOperation1.getEnd()+")";
							strList.add(str3);
						}
					}else{
						String id = component.getId();
						@SuppressWarnings("unused")
						String text = component.getText();
						if(id!=null && !"".equals(id)){
							try{
								@SuppressWarnings("unused")
								int numId =Integer.parseInt(id);
								strList.add("view = solo.getView("+id+")");
							}catch(NumberFormatException e){
								e.printStackTrace();
								strList.add("view = solo.getView(\""+id+"\")");
							}
							if(Direction.UP == trueOperation1.getDirection()){
								str3 = "scrollorswipe(view , Solo.UP, "+trueOperation1.getStart()+", "+trueOperation1.getEnd()+")";
								strList.add(str3);
							}else if(Direction.DOWN==trueOperation1.getDirection()){
								str3 = "scrollorswipe(view , Solo.DOWN, "+trueOperation1.getStart()+", "+trueOperation1.getEnd()+")";
								strList.add(str3);
							}
							
						}
						
					}
					strList.add("solo.sleep(2000)");
					break;
			case LONGPRESS:
					LongPress trueOperation2 = (LongPress)operation;
					// The press time is scaled to milliseconds and truncated, so a press time of
					// 1.5 becomes 1500.
					int pressTime  = (int) (trueOperation2.getPressTime()*1000);
					String str4 = null;
					
					if(component.getId()!=null && !"".equals(component.getId())){
						String id = component.getId();
						// The action-bar home button gets a plain click call here; the press
						// duration is not used.
						if("ActionBarHome".equalsIgnoreCase(id)){
							str4 = "solo.clickOnActionBarHomeButton()";
						}else{
							try{
								@SuppressWarnings("unused")
								int numId =Integer.parseInt(id);
								strList.add("view = solo.getView("+id+")");
							}catch(NumberFormatException e){
								strList.add("view = solo.getView(\""+id+"\")");
							}
							str4 = "solo.clickLongOnView(view,"+pressTime+")";
						}
					
					}else if(component.getText()!=null && !"".equals(component.getText())){
						str4 = "solo.clickLongOnText(\"^"+component.getText()+"$\", "+pressTime+")";
						
					}else{
						
						// Without id or text, the fallback emits a plain click on the nth button,
						// image button or image. Other component types leave str4 null.
						switch(component.getType()){
						case BUTTON:
							str4 = "solo.clickOnButton("+component.getIndex()+")";
							break;
						case ICON:
							str4 = "solo.clickOnImageButton("+component.getIndex()+")";
							break;
						case IMAGE:
							str4 = "solo.clickOnImage("+component.getIndex()+")";
							break;
						}
						
					}
					strList.add(str4);
					break;
			case INPUT:
					Input trueOperation3 = (Input)operation;
					@SuppressWarnings("unused")
					String str5 = null;
					List<InputValue> inputList = trueOperation3.getValueList();
					if(component==null){
						
					}
					// Inputs are handled by component type. A FORM fills each InputValue in turn,
					// a PROGRESSBAR sets values, and a PICKER uses only the first entry. Any other
					// type adds nothing here.
					if(component.getType()==ComponentType.FORM){
						if("web".equals(component.getParenttype())){
							// For each web field, an id is preferred over a name. The field is
							// clicked, cleared and then typed into, with a one-second pause after
							// each input and one more after the loop.
							for (InputValue input : inputList) {
								if(input.getId()!=null && !"".equals(input.getId())){
									String id = input.getId();
									strList.add("solo.clickOnWebElement(By.id(\""+id+"\"))");
									strList.add("solo.sleep(1000)");
									strList.add("solo.clearTextInWebElement(By.id(\""+id+"\"))");
									// javaText escapes the typed value so that quotes or
									// backslashes cannot end the generated string literal early.
									strList.add("solo.enterTextInWebElement(By.id(\""+id+"\"), \""+javaText(input.getValue())+"\")");
								}else if(input.getName()!=null && !"".equals(input.getName())){
									String name = input.getName();
									strList.add("solo.clickOnWebElement(By.name(\""+name+"\"))");
									strList.add("solo.sleep(1000)");
									strList.add("solo.clearTextInWebElement(By.name(\""+name+"\"))");
									strList.add("solo.enterTextInWebElement(By.name(\""+name+"\"), \""+javaText(input.getValue())+"\")");
								}
								strList.add("solo.sleep(1000)");
							}
							strList.add("solo.sleep(1000)");
						}else{
							for (InputValue input : inputList) {
								// Native fields are found by id first, then by the text of the
								// edit view, then by index. An input with none of these still gets
								// its one-second sleep.
								if(input.getId()!=null && !"".equals(input.getId())){
									String id = input.getId();
									try{
										@SuppressWarnings("unused")
										int numId =Integer.parseInt(id);
										strList.add("view = solo.getView("+id+")");
									}catch(NumberFormatException e){
										strList.add("view = solo.getView(\""+id+"\")");
									}
									strList.add("solo.clearEditText((EditText) view)");
									strList.add("solo.typeText((EditText)view, \""+javaText(input.getValue())+"\")");
								}else if(input.getText()!=null && !"".equals(input.getText())){
									strList.add("view = solo.getEditView(\""+input.getText()+"\")");
									strList.add("solo.clearEditText((EditText) view)");
									strList.add("solo.typeText((EditText)view, \""+javaText(input.getValue())+"\")");
								}else if(input.getIndex()!=null){
									if(inputList.size()>1){
										strList.add("solo.clearEditText("+input.getIndex()+")");
										strList.add("solo.typeText("+input.getIndex()+", \""+javaText(input.getValue())+"\")");
									}else{
										strList.add("solo.clearEditText("+input.getIndex()+")");
										strList.add("solo.typeText("+input.getIndex()+", \""+javaText(input.getValue())+"\")");
									}
									
								}
								strList.add("solo.sleep(1000)");
							}
						}
						
					}else if(component.getType()==ComponentType.PROGRESSBAR){
						String id; 
						for (InputValue input : inputList) {
							if(input.getId()!=null && !"".equals(input.getId())){
								id = input.getId();
								try{
									@SuppressWarnings("unused")
									int numId =Integer.parseInt(id);
									strList.add("view = solo.getView("+id+")");
								}catch(NumberFormatException e){
									strList.add("view = solo.getView(\""+id+"\")");
								}
								strList.add("solo.setProgressBar((ProgressBar)view, "+input.getValue()+")");
							}else if(input.getText()==null || "".equals(input.getText())){
								// A progress bar addressed by index is skipped when the index is
								// "-1". An input that carries text but no id produces only the
								// sleep.
								if(input.getIndex()!=null && !"-1".equals(input.getIndex())){
									strList.add("solo.setProgressBar("+input.getIndex()+", "+input.getValue()+")");
								}
							}
							strList.add("solo.sleep(1000)");
						}
					
					}else if(component.getType()==ComponentType.PICKER){
						// Requires a non-empty input list and a non-null subtype. The value holds
						// space-separated numbers: two are used for a time picker and three for a
						// date picker.
						InputValue input = inputList.get(0);
						String values[] = input.getValue().split(" ");
						String id;
						String subtype = component.getSubtype();
						// The input's own id takes priority over the component's id. Without
						// either id, an index from the input, or else the component's own index,
						// addresses the picker.
						if((input.getId()!=null && !"".equals(input.getId())) || (component.getId()!=null && !"".equals(component.getId()))){
							if(input.getId()!=null && !"".equals(input.getId())){
								id = input.getId();
							}else{
								id = component.getId();
							}
							try{
								@SuppressWarnings("unused")
								int numId =Integer.parseInt(id);
								strList.add("view = solo.getView("+id+")");
							}catch(NumberFormatException e){
								strList.add("view = solo.getView(\""+id+"\")");
							}
							// The subtype is tested for "time" in three casings; a subtype
							// matching neither time nor date emits no setter.
							if(subtype.contains("time") || subtype.contains("Time") || subtype.contains("TIME")){
								strList.add("solo.setTimePicker((TimePicker)view, "+values[0]+", "+values[1]+")");
							}else if(subtype.contains("date") || subtype.contains("Date") || subtype.contains("DATE")){
								strList.add("solo.setDatePicker((DatePicker)view, "+values[0]+", "+values[1]+","+values[2]+")");
							}
						}else if((input.getIndex()!=null && !"-1".equals(input.getIndex())) || (-1!=component.getIndex())){
							String index = null;
							if(input.getIndex()!=null && !"-1".equals(input.getIndex())){
								index = input.getIndex();
							}else{
								index = component.getIndex()+"";
							}
							if(subtype.contains("time") || subtype.contains("Time") || subtype.contains("TIME")){
								strList.add("solo.setTimePicker("+index+", "+values[0]+", "+values[1]+")");
							}else if(subtype.contains("date") || subtype.contains("Date") || subtype.contains("DATE")){
								strList.add("solo.setDatePicker("+index+", "+values[0]+", "+values[1]+","+values[2]+")");
							}
						}
					
						
					
					}
					break;
			case SELECT:
					if(component.getType() == ComponentType.LIST){
						String listtype = "List";
						// A subtype that mentions a recycler view switches the generated method to
						// the ...InRecyclerView form, e.g. solo.clickInRecyclerView(row, list).
						if(component.getSubtype()!= null && (component.getSubtype().contains("recyclerview") || component.getSubtype().contains("RecyclerView"))){
							listtype = "RecyclerView";
						}
						String id = component.getId();
						if(id!=null) id = id.trim();
						
						Select trueOperation5 = (Select)operation;
						String targetElementStr = trueOperation5.getTargetElementStr();
						String choice = trueOperation5.getChoice();
						int choseList = trueOperation5.getChoseList();
						String operationWord = "solo.click";
						
						// For a long-press event, the method prefix becomes solo.clickLong and the
						// list type is overridden, whatever the subtype said.
						if("LongPress".equalsIgnoreCase(trueOperation5.getEventType())){
							// for longpress
							operationWord = "solo.clickLong";
							listtype = "RecycleView";
						}
						
						// A non-empty choice wins: an Integer choice is the row number, any other
						// choice selects the row by its exact text.
						if(!(choice==null) && !(choice.equals(""))){
							if("Integer".equals(trueOperation5.getChoiceType())){
								// A negative component index is clamped to 0, so the first list on
								// screen is used.
								int index = component.getIndex()>=0?component.getIndex():0;
								if(targetElementStr==null || targetElementStr.equals("")){
									// For example, choice "3" on list 0 gives solo.clickInList(3,
									// 0). With a target element, the view is bound first and its
									// id is passed as a third argument.
									strList.add(operationWord + "In" + listtype + "(" + choice + ", " + index +")");
								}else{
									strList.add("view = solo.getView(\"" + targetElementStr + "\")");
									strList.add(operationWord + "In" + listtype + "(" + choice + ", " + index + ", " + "view.getId()" + ")");
								}
							}else{
								// pick the item by its text
								strList.add(operationWord + "OnText(\"^"+choice+"$\")");
							}
						}
						else{
							// With no choice given, a positive count of entries gives a random
							// row: a count of 5 yields a row from 0 to 4.
							if(operation.getChoseList()>0){
								int randomNum = (int) (operation.getChoseList()*Math.random());
								int index = component.getIndex()>=0?component.getIndex():0;
								if(targetElementStr==null || targetElementStr.equals("")){
									strList.add(operationWord + "In" + listtype + "(" + randomNum + ", " + index +")");
								}else{
									strList.add("view = solo.getView(\"" + targetElementStr + "\")");
									strList.add(operationWord + "In" + listtype + "(" + randomNum + ", " + index + ", " + "view.getId()" + ")");
								}
							}else{
								String range = trueOperation5.getRange();
								// With no count, the row is drawn from a "low-high" range that
								// defaults to "0-4". The row is truncated from low up to but not
								// including high, so "2-6" gives 2 to 5. A range without a hyphen,
								// or with non-numeric bounds, throws.
								if(range == null || range.equals("")){
									range = "0-4";
								}
								String[] temp = range.split("-");
								int downBound = Integer.parseInt(temp[0]);
								int upBound = Integer.parseInt(temp[1]);
								int randomNum = (int) (downBound+Math.random()*(upBound-downBound));
								int index = component.getIndex()>=0?component.getIndex():0;
								if(targetElementStr==null || targetElementStr.equals("")){
									strList.add(operationWord + "In" + listtype + "(" + randomNum + ", " + index +")");
								}else{
									strList.add("view = solo.getView(\"" + targetElementStr + "\")");
									strList.add(operationWord + "In" + listtype + "(" + randomNum + ", " + index + ", " + "view.getId()" + ")");
								}
								
							}
							
						}
					
					}else if(component.getType() == ComponentType.SPINNER){
						String id = component.getId();
						// The spinner is first opened by its id or by its exact text, and the
						// one-second sleep then lets the drop-down appear before an item is
						// chosen.
						if(id!=null && !"".equals(id.trim())){
							id = id.trim();
							try{
								@SuppressWarnings("unused")
								int numId =Integer.parseInt(id);
								strList.add("view = solo.getView("+id+")");
							}catch(NumberFormatException e){
								strList.add("view = solo.getView(\""+id+"\")");
							}
							strList.add("solo.clickOnView(view)");
						}else{
							strList.add("solo.clickOnText(\"^"+component.getText()+"$\")");
						}
						//wait for open the list
						strList.add("solo.sleep(1000)");
						
						Select trueOperation5 = (Select)operation;
						String choice = trueOperation5.getChoice();
						if(choice==null || "".equals(choice)){
							
							int index = component.getIndex()>=0?component.getIndex():0;
							int choseList = trueOperation5.getChoseList();
							if(choseList>0){
								int randomNum = (int) (choseList*Math.random());
								strList.add("solo.pressSpinnerItem("+index+","+randomNum+")");
							}else{
								// This branch has no default range, so the Select must supply a
								// non-null "low-high" range. The drawn item follows the same
								// half-open rule as the list branch.
								String range = trueOperation5.getRange();
								String[] temp = range.split("-");
								int downBound = Integer.parseInt(temp[0]);
								int upBound = Integer.parseInt(temp[1]);
								int randomNum = (int) (downBound+Math.random()*(upBound-downBound));
								strList.add("solo.pressSpinnerItem("+index+","+randomNum+")");
								
							}
						}else{
							// pick the item by its text
							strList.add("solo.clickOnText(\"^"+choice+"$\")");
						}
						
					}
					break;
			case DOUBLETAP:
					String strt2 = null;
					// A double tap is expressed as two identical click statements in a row. A
					// component with neither id nor text adds nothing here.
					if(component.getId()!=null && !"".equals(component.getId())){
						String id = component.getId();
						if("ActionBarHome".equalsIgnoreCase(id)){
							strt2 = "solo.clickOnActionBarHomeButton()";
							strList.add(strt2);
							strList.add(strt2);
							
						}else{
							try{
								@SuppressWarnings("unused")
								int numId =Integer.parseInt(id);
								strList.add("view = solo.getView("+id+")");
							}catch(NumberFormatException e){
								e.printStackTrace();
								strList.add("view = solo.getView(\""+id+"\")");
							}
							strt2 = "solo.clickOnView(view)";
							strList.add(strt2);
							strList.add(strt2);
						}
					
					}else if(component.getText()!=null && !"".equals(component.getText())){
						
						strt2 = "solo.clickOnText(\"^"+component.getText()+"$\")";
						strList.add(strt2);
						strList.add(strt2);
					}
					break;
			case CUSTOM:
					// triggerType must be non-null. `view` is bound only when the component has an
					// id, and the swipe lines below refer to that variable.
					Custom trueOperation6 = (Custom)operation;
					String triggerType = trueOperation6.getTriggerType();
					String triggerParam = trueOperation6.getTriggerParam();
					String id = component.getId();
					if(id!=null && !"".equals(id)){
						try{
							@SuppressWarnings("unused")
							int numId =Integer.parseInt(id);
							strList.add("view = solo.getView("+id+")");
						}catch(NumberFormatException e){
							strList.add("view = solo.getView(\""+id+"\")");
						}
					}
					if(triggerType.contains("SWIPE")){
						// AROUND takes priority. Otherwise LEFT and RIGHT are checked
						// independently, so a parameter naming both emits a left scroll and then a
						// right scroll, each followed by a two-second pause.
						if(triggerParam.contains("AROUND")){
							strList.add("swipeRound(view)");
						}else {
							if(triggerParam.contains("LEFT")){
								strList.add("scroll(view, Solo.LEFT)");
								strList.add("solo.sleep(2000)");
							}
							if(triggerParam.contains("RIGHT")){
								strList.add("scroll(view, Solo.RIGHT)");
								strList.add("solo.sleep(2000)");
							}
						}
					}
					break;
			case SYSTEM:
					lorsanor.operation.System sysOper = (lorsanor.operation.System) operation;
					String sysOperType = sysOper.getSystemType();
					//get the system operation type,just for wifi now
					if(sysOperType!=null && sysOperType.equals("CONECTION_WIFI")){
						strList.add("solo.setWiFiData(false)");
					}
					break;
		}
		// The wait time is turned into milliseconds by appending "000" to its text, so a wait of 3
		// emits solo.sleep(3000).
		if(operation.getWaitTime()!=0){
			strList.add("solo.sleep("+operation.getWaitTime()+"000)");
		}
		// Every action, including one that produced no statements, ends with this one-second
		// pause.
		strList.add("solo.sleep(1000)");
		return strList;
		
	}
	public String getInnerId() {
		return innerId;
	}
	public void setInnerId(String innerId) {
		this.innerId = innerId;
	}
	
	/**
	 * Escapes backslashes and double quotes, so the value can stand inside a quoted literal of the
	 * generated source.
	 */
	private static String javaText(String value){
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Maps a few well-known ids, ignoring case, to dedicated calls for the soft keyboard, the back
	 * key and the action-bar home button. It returns null for a null or empty id and for any other
	 * id, and the click branch then falls through to its generic handling.
	 */
	private String adjustToSpecialButton(String id){
		String str = null;
		if(id!=null && !id.equals("")){
			if(id.equalsIgnoreCase("GO")){
				str = "solo.pressSoftKeyboardGoButton()";
			}else if(id.equalsIgnoreCase("DONE")){
				str = "solo.pressSoftKeyboardDoneButton()";
			}else if(id.equalsIgnoreCase("SEARCH")){
				str = "solo.pressSoftKeyboardSearchButton()";
			}else if(id.equalsIgnoreCase("BACK")){
				str = "solo.sendKey(KeyEvent.KEYCODE_BACK)";
			}else if("ActionBarHome".equalsIgnoreCase(id)){
				str = "solo.clickOnActionBarHomeButton()";
			}
		}
		
		
		return str;
	}
}
