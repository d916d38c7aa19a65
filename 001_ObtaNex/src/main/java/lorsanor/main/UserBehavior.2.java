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

/**
 * Holds one recorded user step (a component plus the operation done on it) and turns it into the
 * Robotium statements for a generated test case.
 */
public class UserBehavior {
    private int caseOrder = -1;
    private int innerOrder = -1;
    private String eventName = null;
    private String innerId = null;
    private Component component = null;

    private Operation operation = null;

    public UserBehavior(int caseOrder, int innerOrder, Component component, Operation operation, String eventName) {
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
     * Builds the Robotium statements for this step, in the order they must run in the test.
     * Statements that use "view" rely on an earlier "view = solo.getView(...)" line in the same
     * list, so that pair must stay in order. The list always ends with a one second sleep, and
     * operation and component must be non-null.
     */
    public List<String> getTestStr() {
        List<String> strList = new ArrayList<>();
        switch (operation.getType()) {
            case CLICK:                    //点击操作类型或触摸操作类型，目前都用点击的办法进行
            case TOUCH:
                String str = null;
                // Back and menu on the screen itself are checked before the id, so they become key
                // events even when the component also has an id.
                if ("back".equalsIgnoreCase(eventName) && this.component.getType() == ComponentType.SCREEN) {
                    strList.add("solo.sendKey(KeyEvent.KEYCODE_BACK)");
                } else if ("menu".equalsIgnoreCase(this.eventName) && this.component.getType() == ComponentType.SCREEN) {
                    strList.add("solo.sendKey(KeyEvent.KEYCODE_MENU)");
                } else if (this.component.getId() != null && !"".equals(this.component.getId())) {
                    //如果组件id有效，则直接用id完成用例的编写
                    // 如果id在特定的列表中，如GO，SEARCH等，则使用特定的函数实现
                    String id = this.component.getId();
                    // GO, DONE, SEARCH, BACK and ActionBarHome ids map to dedicated Solo calls and
                    // skip the coordinate, list and view lookups below.
                    String tempstr = adjustToSpecialButton(id);
                    if (tempstr != null) {
                        str = tempstr;
                    } else {
                        // An id in parentheses holds a screen position and not a view id.
                        if (id.startsWith("(") && id.endsWith(")")) {
                            //形状可能如下： (638, 669)
                            String temp = id.substring(1, id.length() - 1);
                            String[] position = temp.split(" ");
                            strList.add(new StringBuilder().append("clickOnRate(").append(position[0]).append(", ").append(position[1]).append(")").toString());
                        } else if (id.equalsIgnoreCase("back")) {
                            strList.add("solo.sendKey(KeyEvent.KEYCODE_BACK)");
                        } else {
                            if (id.contains("|")) {
                                String[] tempIds = id.split("\\|");
                                // An id like "a|b|c" lists alternatives, and one is picked at
                                // random on each call, so two calls on the same step can give
                                // different output.
                                id = tempIds[(int) (Math.random() * tempIds.length)];
                            }

                            //如果组件拥有index信息，说明这是一个紧凑组件,即此组件是一个长列表的一项，，则调用getview来单独获取该组件
                            if (this.component.getIndex() > 0) {
                                try {
                                    // This parse only decides the form of the call. A numeric id
                                    // is passed as an int resource id, and any other id is passed
                                    // as a quoted string name. The same rule is used wherever
                                    // "view = solo.getView" is built.
                                    Integer.parseInt(id);
                                    strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(", ").append(this.component.getIndex()).append(")").toString());
                                } catch (NumberFormatException e) {
                                    strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\", ").append(this.component.getIndex()).append(")").toString());
                                }
                                str = "solo.clickOnView(view)";
                            } else if ("web".equals(this.component.getParenttype())) {
                                strList.add(new StringBuilder().append("solo.clickOnWebElement(By.id(\"").append(id).append("\"))").toString());
                                // Web element clicks are followed by a two second sleep so the
                                // page can react.
                                str = "solo.sleep(2000)";
                            } else {
                                try {
                                    Integer.parseInt(id);
                                    strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                                } catch (NumberFormatException e) {
                                    strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                                }
                                str = "solo.clickOnView(view)";
                            }
                        }
                    }
                } else if (this.component.getText() != null && !"".equals(this.component.getText())) {
                    //前面的处理如果没有命中，则判断其text数据是否可用

                    if ("web".equals(this.component.getParenttype())) {
                        strList.add(new StringBuilder().append("solo.clickOnWebElement(By.textContent(\"").append(this.component.getText()).append("\"))").toString());
                        str = "solo.sleep(2000)";
                    } else {
                        // ^ and $ anchor the text as a regular expression, so only an exact text
                        // match is clicked and not text that merely contains it.
                        str = "solo.clickOnText(\"^" + this.component.getText() + "$\")";
                    }

                } else {
                    //在处理其他按钮数据之前，需要进行一次判断，如果是webview中的组件，则需要执行不同的调用逻辑。
                    if ("web".equals(this.component.getParenttype())) {
                        //首先处理具有name的组件
                        if (this.component.getName() != null && !"".equals(this.component.getName())) {
                            strList.add(new StringBuilder().append("solo.clickOnWebElement(By.name(\"").append(this.component.getName()).append("\"))").toString());
                            str = "solo.sleep(2000)";
                        }
                        // This break leaves the whole CLICK case, so a web component without a
                        // name emits no click. The submit sleep is skipped too, while the wait
                        // time and the final sleep below still run.
                        break;
                    }
                    // With no id, text or name, the component is reached by its index among views
                    // of the same kind.
                    switch (this.component.getType()) {
                        case BUTTON:
                            str = "solo.clickOnButton(" + this.component.getIndex() + ")";
                            break;
                        case ICON:
                            str = "solo.clickOnImageButton(" + this.component.getIndex() + ")";
                            break;
                        case IMAGE:
                            str = "solo.clickOnImage(" + this.component.getIndex() + ")";
                            break;
                        case SCREEN:
                            str = "clickOnRate(0.5, 0.5)";                //一刀切使用屏幕中心点作为点击位置。
                            break;
                        case COMPOUNDBUTTON:
                            str = "solo.clickOnButton(" + this.component.getIndex() + ")";
                        default:
                            break;
                    }
                }
                // In the branches that put their own statements straight into the list, str is
                // still null here, so a null entry is added after them.
                strList.add(str);

                if (this.operation instanceof Click) {
                    Click trueOperation = (Click) this.operation;
                    String isSubmit = trueOperation.getSubtype();
                    // A submit click gets an extra two second sleep so the next screen can load.
                    if ("submit".equalsIgnoreCase(isSubmit)) {
                        strList.add("solo.sleep(2000)");
                    }
                }

                break;
            case SWIPE:
                Swipe trueOperation = (Swipe) this.operation;
                String str1 = null;
                // An operation on the screen itself needs no view, so null is passed as the
                // target.
                if (ComponentType.SCREEN == this.component.getType()) {         //如果是针对Screen的操作，就不需要参数指定其他的view
                    if (Direction.RIGHT == trueOperation.getDirection()) {
                        str1 = new StringBuilder().append("scrollorswipe(null , Solo.RIGHT, ").append(trueOperation.getStart()).append(", ").append(trueOperation.getEnd()).append(")").toString();
                        strList.add(str1);
                    } else if (Direction.LEFT == trueOperation.getDirection()) {
                        str1 = new StringBuilder().append("scrollorswipe(null , Solo.LEFT, ").append(trueOperation.getStart()).append(", ").append(trueOperation.getEnd()).append(")").toString();
                        strList.add(str1);
                    }
                } else {
                    String id = this.component.getId();
                    String text = this.component.getText();
                    // A non-screen swipe with no id emits no swipe, only the sleep below.
                    if (id == null || "".equals(id)) {
                        //TODO 这里暂时先不做任何事情
                    } else {
                        try {
                            Integer.parseInt(id);
                            strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                        }
                        if (Direction.RIGHT == trueOperation.getDirection()) {
                            str1 = new StringBuilder().append("scrollorswipe(view , Solo.RIGHT, ").append(trueOperation.getStart()).append(", ").append(trueOperation.getEnd()).append(")").toString();
                            strList.add(str1);
                        } else if (Direction.LEFT == trueOperation.getDirection()) {
                            str1 = new StringBuilder().append("scrollorswipe(view , Solo.LEFT, ").append(trueOperation.getStart()).append(", ").append(trueOperation.getEnd()).append(")").toString();
                            strList.add(str1);
                        }
                    }
                }
                // Each swipe is followed by a two second sleep so the motion can settle.
                strList.add("solo.sleep(2000)");
                break;
            case SCROLL:
                Scroll trueOperation1 = (Scroll) this.operation;
                String str2 = null;
                if (ComponentType.SCREEN == this.component.getType()) {         //如果是针对Screen的操作，就不需要参数指定其他的view
                    if (Direction.UP == trueOperation1.getDirection()) {
                        str2 = new StringBuilder().append("scrollorswipe(null , Solo.UP, ").append(trueOperation1.getStart()).append(", ").append(trueOperation1.getEnd()).append(")").toString();
                        strList.add(str2);
                    } else if (Direction.DOWN == trueOperation1.getDirection()) {
                        str2 = new StringBuilder().append("scrollorswipe(null , Solo.DOWN, ").append(trueOperation1.getStart()).append(", ").append(trueOperation1.getEnd()).append(")").toString();
                        strList.add(str2);
                    }
                } else {
                    String id = this.component.getId();
                    String text = this.component.getText();
                    // A non-screen scroll with no id emits no scroll, only the sleep below.
                    if (id == null || "".equals(id)) {
                        //没有id时不做处理
                    } else {
                        try {
                            Integer.parseInt(id);
                            strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                        }


                        if (Direction.UP == trueOperation1.getDirection()) {
                            str2 = new StringBuilder().append("scrollorswipe(view , Solo.UP, ").append(trueOperation1.getStart()).append(", ").append(trueOperation1.getEnd()).append(")").toString();
                            strList.add(str2);
                        } else if (Direction.DOWN == trueOperation1.getDirection()) {
                            str2 = new StringBuilder().append("scrollorswipe(view , Solo.DOWN, ").append(trueOperation1.getStart()).append(", ").append(trueOperation1.getEnd()).append(")").toString();
                            strList.add(str2);
                        }
                    }
                }
                strList.add("solo.sleep(2000)");
                break;
            case LONGPRESS:
                LongPress trueOperation2 = (LongPress) this.operation;
                // The press time is in seconds and becomes whole milliseconds, so 1.5 gives 1500
                // and 0.0015 gives 1.
                int pressTime = (int) (trueOperation2.getPressTime() * 1000);
                String str3 = null;
                if (this.component.getId() != null && !"".equals(this.component.getId())) {
                    //如果组件id有效，则直接用id完成用例的编写
                    String id = this.component.getId();
                    // ActionBarHome can only be clicked with its dedicated call, so the press
                    // duration is not used for it.
                    if ("ActionBarHome".equalsIgnoreCase(id)) {
                        str3 = "solo.clickOnActionBarHomeButton()";
                    } else {
                        try {
                            Integer.parseInt(id);
                            strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                        } catch (NumberFormatException e) {
                            strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                        }
                        str3 = new StringBuilder().append("solo.clickLongOnView(view,").append(pressTime).append(")").toString();
                    }
                } else if (this.component.getText() != null && !"".equals(this.component.getText())) {
                    //前面的处理如果没有命中，则判断其text数据是否可用
                    str3 = new StringBuilder().append("solo.clickLongOnText(\"^").append(this.component.getText()).append("$\", ").append(pressTime).append(")").toString();
                } else {
                    // With no id or text, a long press on these types becomes an ordinary click by
                    // index.
                    switch (this.component.getType()) {
                        case BUTTON:
                            str3 = "solo.clickOnButton(" + this.component.getIndex() + ")";
                            break;
                        case ICON:
                            str3 = "solo.clickOnImageButton(" + this.component.getIndex() + ")";
                            break;
                        case IMAGE:
                            str3 = "solo.clickOnImage(" + this.component.getIndex() + ")";
                            break;
                        default:
                            break;

                    }
                }


                strList.add(str3);
                break;
            case INPUT:
                Input trueOperation4 = (Input) this.operation;
                String str4 = null;

                List<InputValue> inputList = trueOperation4.getValueList();
                if (this.component == null) {

                }

                // Form input fills every value of the operation in list order, each on its own
                // field.
                if (this.component.getType() == ComponentType.FORM) {

                    //对于web界面的暂时先这样进行设置，以后需要再考虑其他的办法
                    if ("web".equals(this.component.getParenttype())) {
                        for (InputValue input : inputList) {
                            // A value is located by id first and by name second. A value with
                            // neither still gets the sleep below, but nothing is typed.
                            if (input.getId() != null && !"".equals(input.getId())) {
                                String id = input.getId();
                                strList.add(new StringBuilder().append("solo.clickOnWebElement(By.id(\"").append(id).append("\"))").toString());
                                // The element is clicked and given time to take focus before its
                                // text is cleared and replaced.
                                strList.add("solo.sleep(1000)");
                                strList.add(new StringBuilder().append("solo.clearTextInWebElement(By.id(\"").append(id).append("\"))").toString());
                                strList.add(new StringBuilder().append("solo.enterTextInWebElement(By.id(\"").append(id).append("\"), \"").append(input.getValue()).append("\")").toString());
                            } else if (input.getName() != null && !"".equals(input.getName())) {
                                String name = input.getName();
                                strList.add(new StringBuilder().append("solo.clickOnWebElement(By.name(\"").append(name).append("\"))").toString());
                                strList.add("solo.sleep(1000)");
                                strList.add(new StringBuilder().append("solo.clearTextInWebElement(By.name(\"").append(name).append("\"))").toString());
                                strList.add(new StringBuilder().append("solo.enterTextInWebElement(By.name(\"").append(name).append("\"), \"").append(input.getValue()).append("\")").toString());
                            }

                            strList.add("solo.sleep(1000)");
                        }
                        strList.add("solo.sleep(1000)");
                    } else {


                        for (InputValue input : inputList) {
                            // A field is located by id, then by its current text, then by index. A
                            // value with none of these only gets the sleep.
                            if (input.getId() != null && !"".equals(input.getId())) {
                                String id = input.getId();
                                try {
                                    Integer.parseInt(id);
                                    strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                                } catch (NumberFormatException e) {
                                    strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                                }

                                strList.add("solo.clearEditText((EditText) view)");
                                strList.add(new StringBuilder().append("solo.typeText((EditText)view, \"").append(input.getValue()).append("\")").toString());

                            } else if (input.getText() != null && !"".equals(input.getText())) {
                                strList.add(new StringBuilder().append("view = solo.getEditView(\"").append(input.getText()).append("\")").toString());
                                strList.add("solo.clearEditText((EditText) view)");
                                strList.add(new StringBuilder().append("solo.typeText((EditText)view, \"").append(input.getValue()).append("\")").toString());
                            } else if (input.getIndex() != null) {
                                //如果输入中有不止一个值，并且index相同，可以尝试进行修正。

                                if (inputList.size() > 1) {
                                    strList.add("solo.clearEditText(" + input.getIndex() + ")");
                                    strList.add(new StringBuilder().append("solo.typeText(").append(input.getIndex()).append(", \"").append(input.getValue()).append("\")").toString());
                                } else {
                                    strList.add("solo.clearEditText(" + input.getIndex() + ")");
                                    strList.add(new StringBuilder().append("solo.typeText(").append(input.getIndex()).append(", \"").append(input.getValue()).append("\")").toString());
                                }

                            }

                            strList.add("solo.sleep(1000)");
                        }
                    }

                } else if (this.component.getType() == ComponentType.PROGRESSBAR) {
                    //对于进度条组件，需要进行的处理方式为setProgressBar,先尝试编写默认的用例，然后不满意可以修改
                    for (InputValue input : inputList) {
                        // A progress bar is located by id first. Without id or text, it is located
                        // by index, and "-1" counts as no index.
                        if (input.getId() != null && !"".equals(input.getId())) {
                            String id = input.getId();

                            try {
                                Integer.parseInt(id);
                                strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                            } catch (NumberFormatException e) {
                                strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                            }
                            strList.add(new StringBuilder().append("solo.setProgressBar((ProgressBar)view, ").append(input.getValue()).append(")").toString());
                        } else if (input.getText() == null || "".equals(input.getText())) {
                            if (input.getIndex() != null && !"-1".equals(input.getIndex())) {
                                strList.add(new StringBuilder().append("solo.setProgressBar(").append(input.getIndex()).append(", ").append(input.getValue()).append(")").toString());
                            }
                        }

                        strList.add("solo.sleep(1000)");
                    }
                } else if (this.component.getType() == ComponentType.PICKER) {
                    //对于选择器组件，需要分解为对于时间和对于日期两种
                    InputValue input = inputList.get(0);
                    // The value is split on spaces: a time needs "hour minute" and a date needs
                    // "year month day". Fewer parts make the index below throw.
                    String[] values = input.getValue().split(" ");
                    String subtype = this.component.getSubtype();

                    //首先寻找是否可以找到该组件
                    if ((input.getId() != null && !"".equals(input.getId())) || (this.component.getId() != null && !"".equals(this.component.getId()))) {
                        String id = null;
                        if ((input.getId() != null && !"".equals(input.getId()))) {
                            id = input.getId();
                        } else {
                            id = this.component.getId();
                        }

                        try {
                            Integer.parseInt(id);
                            strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                        } catch (NumberFormatException e) {
                            strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                        }
                        // The subtype must be non-null. A subtype with neither "time" nor "date"
                        // emits no setter.
                        if (subtype.contains("time") || subtype.contains("Time") || subtype.contains("TIME")) {

                            strList.add(new StringBuilder().append("solo.setTimePicker((TimePicker)view, ").append(values[0]).append(", ").append(values[1]).append(")").toString());
                        } else if (subtype.contains("date") || subtype.contains("Date") || subtype.contains("DATE")) {

                            strList.add(new StringBuilder().append("solo.setDatePicker((DatePicker)view, ").append(values[0]).append(", ").append(values[1]).append(",").append(values[2]).append(")").toString());
                        }
                    } else if ((input.getIndex() != null && !"-1".equals(input.getIndex())) || (-1 != this.component.getIndex())) {
                        String index = null;
                        if ((input.getIndex() != null && !"-1".equals(input.getIndex()))) {
                            index = input.getIndex();
                        } else {
                            index = this.component.getIndex() + "";
                        }


                        if (subtype.contains("time") || subtype.contains("Time") || subtype.contains("TIME")) {

                            strList.add(new StringBuilder().append("solo.setTimePicker(").append(index).append(", ").append(values[0]).append(", ").append(values[1]).append(")").toString());
                        } else if (subtype.contains("date") || subtype.contains("Date") || subtype.contains("DATE")) {

                            strList.add(new StringBuilder().append("solo.setDatePicker(").append(index).append(", ").append(values[0]).append(", ").append(values[1]).append(",").append(values[2]).append(")").toString());
                        }
                    }
                }

                break;
            case SELECT:
                //对于列表组件，根据3种select的的类型，分别来确定选择的列表项的内容
                if (this.component.getType() == ComponentType.LIST) {
                    // Together with operationWord, listtype forms the Solo method name, such as
                    // clickInList or clickLongInRecyclerView.
                    String listtype = "List";
                    if (this.component.getSubtype() != null) {
                        if (this.component.getSubtype().contains("recyclerview") || this.component.getSubtype().contains("RecyclerView")) {
                            listtype = "RecyclerView";
                        }
                    }

                    String id = this.component.getId();
                    if (id != null) {
                        id = id.trim();
                    }

                    //对列表操作类型进行分治
                    Select trueOperation3 = (Select) this.operation;
                    String targetElementStr = trueOperation3.getTargetElementStr();
                    String choice = trueOperation3.getChoice();

                    String operationWord = "solo.click";
                    if ("LongPress".equalsIgnoreCase(trueOperation3.getEventType())) {
                        operationWord = "solo.clickLong";
                        // A long press always uses the "RecycleView" form, whatever the subtype.
                        listtype = "RecycleView";
                        //TODO 暂时没有办法针对特定的某项进行长点击，所以先试图用列表的方式尝试一次
                    }

                    // An explicit choice wins over choseList and range. The break below leaves the
                    // SELECT case once the choice is written.
                    if (choice != null && !choice.equals("")) {
                        //choice为整数时按序号点击列表项，否则按文本点击
                        String choiceType = trueOperation3.getChoiceType();
                        // An integer choice is a row number. Any other choice is matched as exact,
                        // anchored text.
                        if ("Integer".equals(choiceType)) {
                            // A negative component index is treated as 0.
                            int index = this.component.getIndex() >= 0 ? this.component.getIndex() : 0;


                            // When a target element is named, its id is passed as the last
                            // argument.
                            if (targetElementStr != null && !targetElementStr.equals("")) {
                                strList.add(new StringBuilder().append("view = solo.getView(\"").append(targetElementStr).append("\")").toString());
                                strList.add(new StringBuilder().append(operationWord).append("In").append(listtype).append("(").append(choice).append(", ").append(index).append(", view.getId())").toString());
                            } else {
                                strList.add(new StringBuilder().append(operationWord).append("In").append(listtype).append("(").append(choice).append(", ").append(index).append(")").toString());
                            }
                        } else {
                            strList.add(new StringBuilder().append(operationWord).append("OnText(\"^").append(choice).append("$\")").toString());
                        }

                        break;
                    }


                    //在开始为list的select写入下面的语句之前，首先判断是否有例如6|7之类的指定choice
                    if (this.operation.getChoseList() > 0) {
                        int choseList = this.operation.getChoseList();
                        int index = this.component.getIndex() >= 0 ? this.component.getIndex() : 0;


                        if (targetElementStr != null && !targetElementStr.equals("")) {
                            strList.add(new StringBuilder().append("view = solo.getView(\"").append(targetElementStr).append("\")").toString());
                            strList.add(new StringBuilder().append(operationWord).append("In").append(listtype).append("(").append(choseList).append(", ").append(index).append(", view.getId())").toString());
                        } else {
                            strList.add(new StringBuilder().append(operationWord).append("In").append(listtype).append("(").append(choseList).append(", ").append(index).append(")").toString());
                        }
                    } else {
                        String range = trueOperation3.getRange();
                        if (range == null || range.equals("")) {
                            range = "0-4";
                        }

                        String[] temp = range.split("-");
                        int downBound = Integer.parseInt(temp[0]);
                        int upBound = Integer.parseInt(temp[1]);
                        // Math.random() is below 1, so the pick is in [downBound, upBound): the
                        // default "0-4" gives rows 0 to 3 and never 4. The range must be
                        // "low-high" with integers, or parseInt throws.
                        int randomNum = (int) (downBound + Math.random() * (upBound - downBound));
                        int index = this.component.getIndex() >= 0 ? this.component.getIndex() : 0;
                        //clickInList(int line, int listIndex, int id)

                        if (targetElementStr != null && !targetElementStr.equals("")) {
                            strList.add(new StringBuilder().append("view = solo.getView(\"").append(targetElementStr).append("\")").toString());
                            strList.add(new StringBuilder().append(operationWord).append("In").append(listtype).append("(").append(randomNum).append(", ").append(index).append(", view.getId())").toString());
                        } else {
                            strList.add(new StringBuilder().append(operationWord).append("In").append(listtype).append("(").append(randomNum).append(", ").append(index).append(")").toString());
                        }
                    }
                } else if (this.component.getType() == ComponentType.SPINNER) {
                    // A spinner is opened first: by its id, which is always passed as a quoted
                    // name, or by its text when it has no id. Only then is an item pressed.
                    String id = this.component.getId();
                    if (id != null) {
                        id = id.trim();
                        strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                        strList.add("solo.clickOnView(view)");
                    } else {
                        strList.add(new StringBuilder().append("solo.clickOnText(\"^").append(this.component.getText()).append("$\")").toString());
                    }

                    // Gives the dropdown time to open before an item is pressed.
                    strList.add("solo.sleep(1000)");

                    //TODO  判断select的类型，然后设置spinner的参数，page还有点难度，scroll其实也是随机选择，只不过选择的位置不确定
                    Select trueOperation3 = (Select) this.operation;
                    String choice = trueOperation3.getChoice();
                    // Without a choice, the item is picked at random, as in the list case.
                    if (choice == null || "".equals(choice)) {
                        int index = this.component.getIndex() >= 0 ? this.component.getIndex() : 0;
                        int choseList = trueOperation3.getChoseList();
                        if (choseList > 0) {
                            // Gives an item from 0 to choseList - 1.
                            int randomNum = (int) (choseList * Math.random());
                            strList.add(new StringBuilder().append("solo.pressSpinnerItem(").append(index).append(",").append(randomNum).append(")").toString());
                        } else {
                            String range = trueOperation3.getRange();
                            // No default range applies here, unlike the list branch, so the range
                            // must be set and in "low-high" form.
                            String[] temp = range.split("-");
                            int downBound = Integer.parseInt(temp[0]);
                            int upBound = Integer.parseInt(temp[1]);
                            int randomNum = (int) (downBound + Math.random() * (upBound - downBound));
                            strList.add(new StringBuilder().append("solo.pressSpinnerItem(").append(index).append(",").append(randomNum).append(")").toString());
                        }
                    } else {
                        strList.add(new StringBuilder().append("solo.clickOnText(\"^").append(choice).append("$\")").toString());
                    }


                }
                break;
            case DOUBLETAP:
                if (this.component.getId() != null && !"".equals(this.component.getId())) {
                    //如果组件id有效，则直接用id完成用例的编写
                    String id = this.component.getId();
                    // A double tap is sent as two plain clicks in a row on the same target.
                    if ("ActionBarHome".equalsIgnoreCase(id)) {
                        str = "solo.clickOnActionBarHomeButton()";
                        strList.add(str);
                        strList.add(str);
                    } else {
                        try {
                            Integer.parseInt(id);
                            strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                        }
                        str = "solo.clickOnView(view)";
                        strList.add(str);
                        strList.add(str);
                    }
                } else if (this.component.getText() != null && !"".equals(this.component.getText())) {
                    //前面的处理如果没有命中，则判断其text数据是否可用
                    str = "solo.clickOnText(\"^" + this.component.getText() + "$\")";
                    strList.add(str);
                    strList.add(str);

                }
                break;
            case CUSTOM:
                Custom trueOperation5 = (Custom) this.operation;
                String triggerType = trueOperation5.getTriggerType();
                String triggerParam = trueOperation5.getTriggerParam();
                String id = this.component.getId();
                // With no id, no view line is emitted, so the calls below use whatever view holds
                // at that point in the test.
                if (id != null && !"".equals(id)) {
                    try {
                        Integer.parseInt(id);
                        strList.add(new StringBuilder().append("view = solo.getView(").append(id).append(")").toString());
                    } catch (NumberFormatException e) {
                        strList.add(new StringBuilder().append("view = solo.getView(\"").append(id).append("\")").toString());
                    }
                }

                // triggerType and triggerParam must be non-null. LEFT and RIGHT can both be
                // present, and then both scrolls are emitted in that order.
                if (triggerType.contains("SWIPE")) {
                    if (triggerParam.contains("AROUND")) {
                        strList.add("swipeRound(view)");
                    }else{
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
                lorsanor.operation.System trueOperation6 = (lorsanor.operation.System) this.operation;
                String systemType = trueOperation6.getSystemType();
                // Only this system type produces a statement, and it switches the WiFi data off.
                if (systemType != null && systemType.equals("CONECTION_WIFI")) {
                    strList.add("solo.setWiFiData(false)");
                }
                break;
        }

        // A wait time of 0 adds no extra sleep.
        if (this.operation.getWaitTime() != 0) {
            // The wait time is in seconds and becomes milliseconds by adding "000" to the text, so
            // a wait of 3 gives "solo.sleep(3000)".
            strList.add(new StringBuilder().append("solo.sleep(").append(this.operation.getWaitTime()).append("000)").toString());
        }

        //每个操作结束后统一等待1秒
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
     * Maps a few fixed ids, ignoring case, to dedicated Solo calls. It returns null for null,
     * empty or any other id, and the caller then falls back to normal view lookup.
     */
    private String adjustToSpecialButton(String id) {
        String str = null;
        if (id == null || id.equals("")) {
            return str;
        }
        if (id.equalsIgnoreCase("GO")) {
            str = "solo.pressSoftKeyboardGoButton()";
        } else if (id.equalsIgnoreCase("DONE")) {
            str = "solo.pressSoftKeyboardDoneButton()";
        } else if (id.equalsIgnoreCase("SEARCH")) {
            str = "solo.pressSoftKeyboardSearchButton()";
        } else if (id.equalsIgnoreCase("BACK")) {
            str = "solo.sendKey(KeyEvent.KEYCODE_BACK)";
        } else if ("ActionBarHome".equalsIgnoreCase(id)) {
            str = "solo.clickOnActionBarHomeButton()";
        } else {
            //其他的特殊值理论不至于这一级
        }

        return str;

    }
}
