/*
 * Builds an object graph of interaction-flow model elements from a dom4j XML tree whose root has
 * an "interactionFlowModel" child, using the UML elements passed in to type parameters. The
 * constructor runs init, which walks that subtree depth-first, creates one ViewElement per
 * recognised node and gives each a running interId that is also written back into the DOM as an
 * "interId" attribute. Later passes resolve path-string references, such as activation
 * expressions, flow targets, parameter bindings and module and port links, by walking the DOM
 * along the path, reading that attribute and finding the object with that interId in viewList; so
 * every resolution step must run after the first build loop. Flows are then split into data flows,
 * navigation flows and flows grouped by system event. Flows that cross module ports are rewired
 * through new flows, actions and events that continue the same id counter, and back events that
 * have no flow get one to NullElement.
 */
package ObtaNex.tools;

import ObtaNex.core.Action;
import ObtaNex.core.ActionEvent;
import ObtaNex.core.ActivationExpression;
import ObtaNex.core.Annotation;
import ObtaNex.core.Constraint;
import ObtaNex.core.DataBinding;
import ObtaNex.core.DataFlow;
import ObtaNex.core.DomainElement;
import ObtaNex.core.Event;
import ObtaNex.core.Expression;
import ObtaNex.core.InputPortDefinition;
import ObtaNex.core.InteractionFlow;
import ObtaNex.core.InteractionFlowExpression;
import ObtaNex.core.InteractionFlowModel;
import ObtaNex.core.Module;
import ObtaNex.core.ModuleDefinition;
import ObtaNex.core.NavigationFlow;
import ObtaNex.core.NullElement;
import ObtaNex.core.OutputPortDefinition;
import ObtaNex.core.ParaPair;
import ObtaNex.core.Port;
import ObtaNex.core.PortDefinition;
import ObtaNex.core.SystemEvent;
import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewComponent;
import ObtaNex.core.ViewContainer;
import ObtaNex.core.ViewElement;
import ObtaNex.core.VisualizationAttribute;
import ObtaNex.extension.EditText;
import ObtaNex.extension.ExecutionExpression;
import ObtaNex.extension.Field;
import ObtaNex.extension.FormComponent;
import ObtaNex.extension.IFMLParameter;
import ObtaNex.extension.IFMLSlot;
import ObtaNex.extension.JavaExpression;
import ObtaNex.extension.ListComponent;
import ObtaNex.extension.OnInputEvent;
import ObtaNex.extension.OnSelectEvent;
import ObtaNex.extension.OnSubmitEvent;
import ObtaNex.extension.Picker;
import ObtaNex.extension.SearchView;
import ObtaNex.extension.SelectionField;
import ObtaNex.extension.SimpleField;
import ObtaNex.extension.Spinner;
import ObtaNex.mobileExtension.MobileAction;
import ObtaNex.mobileExtension.MobileComponent;
import ObtaNex.mobileExtension.MobileElementEvent;
import ObtaNex.mobileExtension.MobileSystemEvent;
import ObtaNex.mobileExtension.mobileComponentExt.Button;
import ObtaNex.mobileExtension.mobileComponentExt.CompoundButton;
import ObtaNex.mobileExtension.mobileComponentExt.CustomComponent;
import ObtaNex.mobileExtension.mobileComponentExt.Icon;
import ObtaNex.mobileExtension.mobileComponentExt.Image;
import ObtaNex.mobileExtension.mobileComponentExt.MenuItem;
import ObtaNex.mobileExtension.mobileComponentExt.MobileSystemComponent;
import ObtaNex.mobileExtension.mobileComponentExt.Notification;
import ObtaNex.mobileExtension.mobileComponentExt.ProgressBar;
import ObtaNex.mobileExtension.mobileComponentExt.SettingItem;
import ObtaNex.mobileExtension.mobileComponentExt.Text;
import ObtaNex.mobileExtension.mobileContainerExt.Drawer;
import ObtaNex.mobileExtension.mobileContainerExt.IFMLWeb;
import ObtaNex.mobileExtension.mobileContainerExt.MenuList;
import ObtaNex.mobileExtension.mobileContainerExt.MobileSystemContainer;
import ObtaNex.mobileExtension.mobileContainerExt.NotificationArea;
import ObtaNex.mobileExtension.mobileContainerExt.Screen;
import ObtaNex.mobileExtension.mobileContainerExt.Scroller;
import ObtaNex.mobileExtension.mobileContainerExt.SettingPanel;
import ObtaNex.mobileExtension.mobileContainerExt.ToolBar;
import ObtaNex.mobileExtension.other.ProcessField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 创建交互流元素
 */
public class InteractionFlowInitor {
	/**
	 * viewInterIdCount starts at 1 and is the one source of interIds: it is used while parsing and
	 * again when initFlowsToModules and initBackFlow create synthetic flows, actions and events,
	 * so those new objects get ids above every parsed element.
	 */
	private List<UmlElement> umlList = null;
	/**
	 * Domain elements given to the constructor; only getDomainElementByInterId searches this list.
	 */
	private List<DomainElement> domainList = null;
	private List<ViewElement> viewList = null;
	/**
	 * Navigation flows whose trigger is a SystemEvent, grouped by that event; initFlowList fills
	 * it, and these flows are kept out of navigationFlowList.
	 */
	private Map<SystemEvent, List<NavigationFlow>> systemEvents = null;
	/**
	 * Every ModuleDefinition created by getViewElementByType, added in the order the tree is
	 * walked.
	 */
	private List<ModuleDefinition> moduleDefList = null;
	/**
	 * Navigation flows not triggered by a system event. initFlowsToModules appends rewired copies
	 * and removes the flows that touch ports, and initBackFlow appends the flows it creates.
	 */
	private List<NavigationFlow> navigationFlowList = null;
	/**
	 * Data flows collected from viewList by initFlowList.
	 */
	private List<DataFlow> dataFlowList = null;
	/**
	 * Holds only the NullElement-target flows created by initBackFlow; the same flows are also
	 * appended to navigationFlowList.
	 */
	private List<NavigationFlow> backFlowList = null;
	/**
	 * Object built from the "interactionFlowModel" node itself. It takes the first interId but is
	 * not added to viewList, so getViewElementByInterId never returns it.
	 */
	private ViewElement interactionFlowModelElement = null;
	/**
	 * Document element given to the constructor; getInterIdByStr starts every path walk here.
	 */
	private Element root = null;
	private int viewInterIdCount = 1;

	/**
	 * 构造初始化
	 * @param umlList
	 * @param domainList
	 * @param root
	 */
	public InteractionFlowInitor(List<UmlElement> umlList,
			List<DomainElement> domainList,Element root){
		this.umlList = umlList;
		this.domainList = domainList;
		this.root = root;

		//取出交互流模型节点，作为所有元素的起点
		Element interactionFlowModel = root.element("interactionFlowModel");

		// All parsing and linking happens here, so the object is fully built once the constructor
		// returns.
		init(interactionFlowModel);
	}


	/**
	 * 由模型元素创建对象
	 * @param interactionFlowModel
	 */
	private void init(Element interactionFlowModel) {
		// Only these two lists are created here; the flow lists and the system-event map are
		// created in initFlowList, and backFlowList in initBackFlow.
		viewList = new ArrayList<>();
		moduleDefList = new ArrayList<>();
		// The root object is built before its children, so it takes the lowest interId and every
		// child is numbered after it.
		interactionFlowModelElement = getViewElement(interactionFlowModel);

		// Only the direct children are read here; addElement recurses into deeper levels and links
		// each child to interactionFlowModelElement.
		List<Element> childList = interactionFlowModel.elements();
		Element child = null;
		for (Iterator<Element> it = childList.iterator(); it.hasNext();) {
			child = it.next();
			if (child != null) {
				addElement(child, interactionFlowModelElement);
			}
		}

		//初始化元素之间的基本关系
		initRelationShip();

		//初始化导航流和数据流
		initFlowList();

		//初始化容器对控件组件引用
		initReferenceToField();

		//初始化部件及端口相关的关联
		initModulePart();

		//初始化模型引用部件端口的导航流
		initFlowsToModules();

		//初始化返回事件的导航流
		initBackFlow();
		
		// Prints an empty line to standard output after each model load.
		System.out.println();
	}

	/**
	 * 递归加载所有实体对象到集合中
	 * @param element
	 * @param parentViewElement
	 */
	private void addElement(Element element,ViewElement parentViewElement){
		// If no object can be built, the whole subtree is skipped, and its descendants are neither
		// created nor numbered.
		ViewElement viewOne = getViewElement(element);
		// A built object is linked to its parent in both directions before its children are
		// visited, so each child can reach it through getParentElement.
		if (viewOne != null) {
			viewOne.setParentElement(parentViewElement);
			parentViewElement.addChildElement(viewOne);
			//添加到所有的实体对象集合中
			viewList.add(viewOne);
			// The children are walked in document order, which matches the order in which their
			// interIds are given out.
			List<Element> childList = element.elements();
			if (childList != null && !childList.isEmpty()) {
				for (Iterator<Element> it = childList.iterator(); it.hasNext();) {
					Element childElement = it.next();
					if (childElement != null) {
						addElement(childElement,viewOne);
					}
				}
			}
		} else {
			return;
		}
	}

	/**
	 * 通过模型元素创建实体对象
	 * @param element
	 * @return
	 */
	public ViewElement getViewElement(Element element) {
		// A non-empty "type" attribute takes priority over the element name. For example, an
		// element named "viewElements" with type "ext:Screen" is built as a Screen, and only
		// elements without a type fall back to matching on their name.
		String type = element.attributeValue("type");
		String qName = element.getName();

		if(type != null && !"".equals(type)){
			return getViewElementByType(element);
		}else if(qName!= null && !"".equals(qName)){
			return getViewElementByQName(element);
		}
		return null;
	}

	/**
	 * 通过模型Qname创建实体
	 * @param element
	 * @return
	 */
	private ViewElement getViewElementByQName(Element element) {
		// Handles element kinds that are identified by their tag name rather than by a "type"
		// attribute.
		String qName = element.getName();
		String id = element.attributeValue("id");
		// An empty id attribute is stored as null, the same as a missing one.
		id = "".equals(id) ? null : id;
		String name = element.attributeValue("name");
		ViewElement newViewElement = null;
		switch (qName) {
		case "interactionFlowModel":
			newViewElement = new InteractionFlowModel(id, name, viewInterIdCount,
					null, null);
			break;
		case "actionEvents":
			newViewElement = new ActionEvent(id, name, viewInterIdCount, null,
					null);
			break;
		case "inputPorts":
			newViewElement = new InputPortDefinition(id, name,
					viewInterIdCount, null, null);
			break;
		case "outputPorts":
			newViewElement = new OutputPortDefinition(id, name,
					viewInterIdCount, null, null);
			break;
		case "parameters":
			// Direction and the defaultValue path are kept as raw strings; initRelationShip
			// resolves the defaultValue path to an Expression later.
			String direction = element.attributeValue("direction");
			String defaultValueUrl = element.attributeValue("defaultValue");
			// Only the exact value "true" of this attribute sets shouldInherit; a missing
			// attribute or any other spelling leaves it false.
			String shouldInherid = element.attributeValue("shouldInherid");
			// A nested "type" element carries an href into the UML model; without one the
			// parameter has a null type.
			Element type = element.element("type");
			UmlElement umlType = null;
			if(type!=null){
				umlType = getUmlTypeForParam(type);
			}
			newViewElement = new IFMLParameter(id, name, defaultValueUrl, direction,umlType,
					viewInterIdCount, null, null);
			((IFMLParameter) newViewElement).setShouldInherit("true".equals(shouldInherid));
			break;
		case "interactionFlowExpression":
			String body = element.attributeValue("body");
			String language = element.attributeValue("language");
			newViewElement = new InteractionFlowExpression(id, name, language,
					body, viewInterIdCount, null, null);
			break;
		case "annotations":
			String text = element.attributeValue("text");
			// Annotation is built from its text alone, so the counter value written to the DOM is
			// not passed to the object.
			newViewElement = new Annotation(text);
			break;
		case "constraints":
			language = element.attributeValue("language");
			body = element.attributeValue("body");
			newViewElement = new Constraint(id, name, language, body,
					viewInterIdCount, null, null);
			break;
		default:
			//未识别的元素不占用编号
			viewInterIdCount--;
			break;
		}
		if(newViewElement!=null){
			// The interId is stored on the DOM element so that later path strings can be mapped
			// back to this object through getInterIdByStr.
			element.addAttribute("interId", new StringBuilder().append(viewInterIdCount).toString());
		}
		// Each call ends by moving the counter forward. An unrecognised name first decrements it
		// in the default case, so the net change is zero. For example, with the counter at 5, an
		// unknown tag leaves it at 5 and the next element still gets 5.
		viewInterIdCount++;
		return newViewElement;
	}

	/**
	 * 通过实体类型创建
	 * @param element
	 * @return
	 */
	private ViewElement getViewElementByType(Element element) {
		// Handles elements carrying a "type" attribute, mostly "core:" and "ext:" kinds, and uses
		// the same counter rules as getViewElementByQName.
		String typeName = element.attributeValue("type");
		String id = element.attributeValue("id");
		id = "".equals(id) ? null : id;
		String name = element.attributeValue("name");
		ViewElement newViewElement = null;
		//容器和视图组件需要一些额外的属性值
		boolean isDefault = "true".equals(element.attributeValue("isDefault","false"));
		boolean isLandmark = "true".equals(element.attributeValue("isLandmark","false"));
		boolean isXOR = "true".equals(element.attributeValue("isXOR","false"));
		boolean isWindow = "true".equals(element.attributeValue("isWindow","false"));
		switch (typeName) {
		case "core:ViewContainer":
			newViewElement = new ViewContainer(id, name,viewInterIdCount, null, null,isDefault,isLandmark,isXOR,isWindow);
			break;
		case "core:ViewComponent":
			newViewElement = new ViewComponent(id, name, viewInterIdCount, null,null);
			break;
		case "core:VisualizationAttribute":
			newViewElement = new VisualizationAttribute(id, name,viewInterIdCount, element.attributeValue("featureConcept"),null,null);
			break;
		case "core:IFMLAction":
			// Plain IFML actions and the mobile, camera and microphone actions all go through
			// generateAction, which picks the class from typeName.
			newViewElement = generateAction(id, name, typeName, element);
			break;
		case "core:NavigationFlow":
			// The target is kept as a raw path string; initRelationShip turns it into the target
			// element once every element has an interId.
			String targetStr = element.attributeValue("targetInteractionFlowElement");
			newViewElement = new NavigationFlow(id, name, viewInterIdCount, null, null, null, targetStr);
			//添加参数绑定
			Element bindPair = element.element("parameterBindingGroup");
			if(bindPair!=null){
				// Every "parameterBindings" child becomes one entry; attributes that are missing
				// become empty strings, so later resolution can skip them.
				List<Element> list = bindPair.elements("parameterBindings");
				for(Element e:list){
					String sourceParameter = e.attributeValue("sourceParameter","");
					String targetParameter = e.attributeValue("targetParameter","");
					Element transExp = e.element("transExpression");
					// Each binding is stored as the three raw path strings {source, target,
					// transform}; an empty string marks an absent part, and initRelationShip turns
					// them into elements later.
					String transExpression = (transExp!=null)?transExp.attributeValue("href",""):"";
					((NavigationFlow)newViewElement).addParamStr(new String[]{sourceParameter,targetParameter,transExpression});
				}
			}
			break;
		case "core:DataFlow":
			targetStr = element.attributeValue("targetInteractionFlowElement");
			// Built and bound the same way as a navigation flow, but initFlowList sends these
			// objects to dataFlowList.
			newViewElement = new DataFlow(id, name, viewInterIdCount, null, null, null, targetStr);
			//添加参数绑定
			Element bindPair2 = element.element("parameterBindingGroup");
			if(bindPair2!=null){
				List<Element> list = bindPair2.elements("parameterBindings");
				for(Element e:list){
					String sourceParameter = e.attributeValue("sourceParameter","");
					String targetParameter = e.attributeValue("targetParameter","");
					Element transExp = e.element("transExpression");
					String transExpression = (transExp!=null)?transExp.attributeValue("href",""):"";
					((DataFlow)newViewElement).addParamStr(new String[]{sourceParameter,targetParameter,transExpression});
				}
			}
			break;
		case "core:ActivationExpression":
			String language = element.attributeValue("language");
			String body = element.attributeValue("body");
			newViewElement = new ActivationExpression(id, name, language, body,
					viewInterIdCount, null, null);
			break;
		case "core:IFMLModule":
			// The module keeps its definition path as a string, and its port lists start empty;
			// initModulePart fills both from the Port elements and the definition path.
			newViewElement = new Module(id, name, viewInterIdCount, null, null);
			((Module)newViewElement).setModuleDefUrl(element.attributeValue("moduleDefinition"));
			((Module)newViewElement).setInputPort(new ArrayList<>());
			((Module)newViewElement).setOutputPort(new ArrayList<>());
			break;
		case "core:ModuleDefinition":
			newViewElement = new ModuleDefinition(id, name, viewInterIdCount, null, null);
			// Definitions are recorded here as well as in viewList, and their instance and port
			// lists start empty so that initModulePart can append to them.
			moduleDefList.add((ModuleDefinition)newViewElement);
			((ModuleDefinition)newViewElement).setModuleInstances(new ArrayList<>());
			((ModuleDefinition)newViewElement).setInputPortDefs(new ArrayList<>());
			((ModuleDefinition)newViewElement).setOutputPortDefs(new ArrayList<>());
			break;
		case "core:IFMLPort":
			newViewElement = new Port(id, name, viewInterIdCount, null, null);
			((Port)newViewElement).setPortDefUrl(element.attributeValue("portDefinition"));
			((Port)newViewElement).setModuleUrl(element.attributeValue("module"));
			break;
		case "core:MobileSystemEvent":
			newViewElement = generateMobileSystemEvent(id, name, typeName, element);
			break;
		case "core:DataBinding":
			// The domain concept is stored as its raw attribute string; it is not resolved in this
			// class.
			newViewElement = new DataBinding(id, name, viewInterIdCount, element.attributeValue("domainConcept"), null, null);
			break;
		case "ext:IFMLImage":
			newViewElement = new Image(id, name, viewInterIdCount, null, null);
			break;
		case "ext:Icon":
			newViewElement = new Icon(id, name, viewInterIdCount, null, null);
			break;
		case "ext:IFMLWeb":
			newViewElement = new IFMLWeb(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:IFMLToolBar":
			newViewElement = new ToolBar(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:Drawer":
			newViewElement = new Drawer(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:IFMLSlot":
			// Slots take direction, default value and type like parameters do, but no
			// shouldInherit flag is read for them.
			String direction = element.attributeValue("direction");
			String defaultValueUrl = element.attributeValue("defaultValue");
			Element type = element.element("type");
			UmlElement umlType = null;
			if(type!=null){
				umlType = getUmlTypeForParam(type);
			}
			newViewElement = new IFMLSlot(id, name, defaultValueUrl, direction,umlType,
					viewInterIdCount, null, null);
			break;
		case "ext:MobileAction":
			newViewElement = generateAction(id, name, typeName, element);
			break;
		case "ext:MobileComponent":
			newViewElement = new MobileComponent(id, name, viewInterIdCount, null, null);
			break;
		case "ext:MobileElementEvent":
			newViewElement = new MobileElementEvent(id, name,typeName, viewInterIdCount, null, null);
			break;
		case "ext:MobileSystemComponent":
			newViewElement = new MobileSystemComponent(id, name, viewInterIdCount, null, null);
			break;
		case "ext:MobileSystemContainer":
			newViewElement = new MobileSystemContainer(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:SearchView":
			newViewElement = new SearchView(id, name, viewInterIdCount, null, null);
			break;
		case "ext:OnSelectEvent":
			String targetElementstr = element.attributeValue("targetElementStr");
			String range = element.attributeValue("range");
			String eventType = element.attributeValue("eventType");
			// The target, range and event type of a select event are passed through as raw
			// attribute strings.
			newViewElement = new OnSelectEvent(id, name, viewInterIdCount, targetElementstr, range, eventType, null, null);
			break;
		case "ext:Screen":
			newViewElement = new Screen(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:Scroller":
			newViewElement = new Scroller(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:SettingPanel":
			newViewElement = new SettingPanel(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:DefaultExpression":
			// "ext:DefaultExpression" is built as a JavaExpression, the same as
			// "ext:JavaExpression".
			language = element.attributeValue("language");
			body = element.attributeValue("body");
			newViewElement = new JavaExpression(id, name, language, body,
					viewInterIdCount, null, null);
			break;
		case "ext:JavaExpression":
			language = element.attributeValue("language");
			body = element.attributeValue("body");
			newViewElement = new JavaExpression(id, name, language, body,
					viewInterIdCount, null, null);
			break;
		case "ext:IFMLCustomEvent":
			// Custom, click, touch, scroll, swipe and long-press events all become
			// MobileElementEvent, which keeps the type name so that they can still be told apart.
			newViewElement = new MobileElementEvent(id, name,typeName, viewInterIdCount, null, null);
			break;
		case "ext:ClickEvent":
			newViewElement = new MobileElementEvent(id, name,typeName, viewInterIdCount, null, null);
			break;
		case "ext:TouchEvent":
			newViewElement = new MobileElementEvent(id, name,typeName, viewInterIdCount, null, null);
			break;
		case "ext:Form":
			newViewElement = new FormComponent(id, name, viewInterIdCount, null,null);
			break;
		case "ext:Text":
			newViewElement = new Text(id, name, viewInterIdCount, null,null);
			break;
		case "ext:SwitchButton":
			// Switch, check, radio, toggle and compound buttons all become CompoundButton, and no
			// type name is passed, so the object does not record which kind it was.
			newViewElement = new CompoundButton(id, name, viewInterIdCount, null,null);
			break;
		case "ext:EditText":
			newViewElement = new EditText(id, name, viewInterIdCount, null, null);
			break;
		case "ext:SimpleField":
			direction = element.attributeValue("direction");
			defaultValueUrl = element.attributeValue("defaultValue");
			String shouldInherid = element.attributeValue("shouldInherid");
			type = element.element("type");
			umlType = null;
			if(type!=null){
				umlType = getUmlTypeForParam(type);
			}
			newViewElement = new SimpleField(id, name, defaultValueUrl, direction,umlType,
					viewInterIdCount, null, null);
			((SimpleField)newViewElement).setShouldInherit("true".equals(shouldInherid));
			break;
		case "ext:SelectionField":
			direction = element.attributeValue("direction");
			defaultValueUrl = element.attributeValue("defaultValue");
			shouldInherid = element.attributeValue("shouldInherid");
			type = element.element("type");
			umlType = null;
			if(type!=null){
				umlType = getUmlTypeForParam(type);
			}
			String isMultiSelectionStr = element.attributeValue("isMultiSelection");
			// Only the exact value "true" of isMultiSelection allows multiple selection.
			boolean isMultiSelection = "true".equals(isMultiSelectionStr);
			newViewElement = new SelectionField(id, name, defaultValueUrl, direction,umlType, isMultiSelection,
					viewInterIdCount, null, null);
			((SelectionField)newViewElement).setShouldInherit("true".equals(shouldInherid));
			break;
		case "ext:List":
			// The subtype attribute is handed to the list or picker as it stands, and may be null.
			String subtype = element.attributeValue("subtype");
			newViewElement = new ListComponent(id, name, viewInterIdCount, null,null,subtype);
			break;
		case "ext:Picker":
			subtype = element.attributeValue("subtype");
			newViewElement = new Picker(id, name, viewInterIdCount, null,null,subtype);
			break;
		case "ext:OnInputEvent":
			newViewElement = new OnInputEvent(id, name, viewInterIdCount, null,null);
			break;
		case "ext:OnSubmitEvent":
			newViewElement = new OnSubmitEvent(id, name, viewInterIdCount, null,null);
			break;
		case "ext:MenuList":
			newViewElement = new MenuList(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:NotificationArea":
			newViewElement = new NotificationArea(id, name, viewInterIdCount, null, null, isDefault, isLandmark, isXOR, isWindow);
			break;
		case "ext:CheckBox":
			newViewElement = new CompoundButton(id, name, viewInterIdCount, null, null);
			break;
		case "ext:RadioButton":
			newViewElement = new CompoundButton(id, name, viewInterIdCount, null, null);
			break;
		case "ext:CompoundButton":
			newViewElement = new CompoundButton(id, name, viewInterIdCount, null, null);
			break;
		case "ext:Button":
			newViewElement = new Button(id, name, viewInterIdCount, null, null);
			break;
		case "ext:ToggleButton":
			newViewElement = new CompoundButton(id, name, viewInterIdCount, null, null);
			break;
		case "ext:Spinner":
			newViewElement = new Spinner(id, name, viewInterIdCount, null, null);
			break;
		case "ext:MenuItem":
			newViewElement = new MenuItem(id, name, viewInterIdCount, null, null);
			break;
		case "ext:SettingItem":
			newViewElement = new SettingItem(id, name, viewInterIdCount, null, null);
			break;
		case "ext:Notification":
			newViewElement = new Notification(id, name, viewInterIdCount, null, null);
			break;
		case "ext:ProcessField":
			direction = element.attributeValue("direction");
			defaultValueUrl = element.attributeValue("defaultValue");
			shouldInherid = element.attributeValue("shouldInherid");
			type = element.element("type");
			umlType = null;
			if(type!=null){
				umlType = getUmlTypeForParam(type);
			}
			newViewElement = new ProcessField(id, name, defaultValueUrl, direction,umlType,
					viewInterIdCount, null, null);
			// The bounds default to 0 and 100; a non-numeric value throws NumberFormatException,
			// which is not caught here.
			String downBound = element.attributeValue("downBound","0");
			String upBound = element.attributeValue("upBound","100");
			((ProcessField)newViewElement).setDownBounds(Integer.parseInt(downBound));
			((ProcessField)newViewElement).setUpBounds(Integer.parseInt(upBound));
			((ProcessField)newViewElement).setShouldInherit("true".equals(shouldInherid));
			break;
		case "ext:CustomComponent":
			newViewElement = new CustomComponent(id, name, viewInterIdCount, null,null);
			((CustomComponent)newViewElement).setTriggerParam(element.attributeValue("triggerParam"));
			((CustomComponent)newViewElement).setTriggerType(element.attributeValue("triggerType"));
			break;
		case "ext:BatteryEvent":
			newViewElement = generateMobileSystemEvent(id, name, typeName, element);
			break;
		case "ext:ConnectionEvent":
			newViewElement = generateMobileSystemEvent(id, name, typeName, element);
			break;
		case "ext:CameraAction":
			newViewElement = generateAction(id, name, typeName, element);
			break;
		case "ext:MicrophoneAction":
			newViewElement = generateAction(id, name, typeName, element);
			break;
		case "ext:SensorEvent":
			newViewElement = generateMobileSystemEvent(id, name, typeName, element);
			break;
		case "ext:StorageEvent":
			newViewElement = generateMobileSystemEvent(id, name, typeName, element);
			break;
		case "ext:WiFiEvent":
			newViewElement = generateMobileSystemEvent(id, name, typeName, element);
			break;
		case "ext:NotificationEvent":
			newViewElement = generateMobileSystemEvent(id, name, typeName, element);
			break;
		case "ext:CameraActionEvent":
			// A camera action event becomes a plain ActionEvent, so the module rewiring in
			// initFlowsToModules treats it like any other ActionEvent.
			newViewElement = new ActionEvent(id, name, viewInterIdCount, null,null);
			break;
		case "ext:ExecutionExpression":
			language = element.attributeValue("language");
			body = element.attributeValue("body");
			newViewElement = new ExecutionExpression(id, name, language, body,
					viewInterIdCount, null, null);
			break;
		case "ext:ScrollEvent":
			newViewElement = new MobileElementEvent(id, name,typeName, viewInterIdCount, null, null);
			break;
		case "ext:SwipeEvent":
			newViewElement = new MobileElementEvent(id, name,typeName, viewInterIdCount, null, null);
			break;
		case "ext:LongPressEvent":
			newViewElement = new MobileElementEvent(id, name,typeName, viewInterIdCount, null, null);
			break;
		case "ext:ProgressBar":
			newViewElement = new ProgressBar(id, name, viewInterIdCount, null,null);
			break;
		default:
			//未识别的类型不占用编号
			viewInterIdCount--;
			break;
		}
		if(newViewElement!=null){
			// Only created elements are tagged; a path that points at an untagged element fails in
			// getInterIdByStr.
			element.addAttribute("interId", new StringBuilder().append(viewInterIdCount).toString());
		}
		//由activationExpression得到String
		String activationStr = element.attributeValue("activationExpression");
		if(activationStr!=null&&newViewElement!=null){
			newViewElement.setActivationExpressStr(activationStr);
		}
		//设置所有元素共有的属性值：文本和索引
		if(newViewElement!=null){
			// The text stays null when the attribute is absent.
			String text = element.attributeValue("text",null);
			// The index defaults to 0; a non-numeric value is reported and also falls back to 0.
			// Fields also receive it as their hint index.
			String index = element.attributeValue("index","0");

			newViewElement.setText(text);
			int indexNum = 0;
			try {
				indexNum = Integer.parseInt(index);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			newViewElement.setIndex(indexNum);
			if(newViewElement instanceof Field){
				((Field)newViewElement).setHintindex(indexNum);
			}
		}
		// Moves past the value just used. For example, a Screen built while the counter is 7 gets
		// interId 7 and "interId"="7" in the DOM, and the next element gets 8.
		viewInterIdCount++;
		return newViewElement;
	}

	/**
	 * 得到参数类型对应的uml元素
	 * @param type
	 * @return
	 */
	private UmlElement getUmlTypeForParam(Element type) {
		// A type element without an href throws NullPointerException here. An href with nothing
		// after '#' throws ArrayIndexOutOfBoundsException on the next line.
		String href = type.attributeValue("href");
		// Only the part after the first '#' is used as the UML id; an unknown id gives a null
		// type.
		String[] temp = href.split("#");
		return getUmlElementById(temp[1]);
	}

	/**
	 * 生成Action对象
	 * @param id
	 * @param name
	 * @param typeName
	 * @param element
	 * @return
	 */
	private Action generateAction(String id, String name, String typeName,Element element) {
		// Only "core:IFMLAction" becomes a plain Action; every other action type becomes a
		// MobileAction that keeps its type name.
		String javaExpression = element.attributeValue("javaExpression",null);
		if(typeName.equals("core:IFMLAction")){
			// The javaExpression attribute is a path string that initRelationShip resolves to an
			// Expression; it is null when the attribute is absent.
			return new Action(id, name, viewInterIdCount, javaExpression,null,null);
		}else{
			return new MobileAction(id, name, typeName, viewInterIdCount, javaExpression,null,null);
		}
	}

	/**
	 * 生成系统事件对象
	 * @param id
	 * @param name
	 * @param typeName
	 * @param element
	 * @return
	 */
	private MobileSystemEvent generateMobileSystemEvent(String id, String name,String typeName, Element element) {
		// The attribute at position 0 is skipped. A "type" attribute sets eventType to its value;
		// otherwise it stays "time".
		List<Attribute> attributeList = element.attributes();
		String eventType= "time";
		// The loop runs once per attribute, and a later "type" attribute overrides an earlier one.
		for (int i = 0; i < element.attributeCount(); i++) {
			Attribute attribute = attributeList.get(i);
			if(i==0){
				continue;
			}
			if("type".equals(attribute.getName())){
				eventType = attribute.getValue();
			}
		}
		// typeName keeps the exact XML type, for example "ext:BatteryEvent", and eventType keeps
		// the value found in the loop.
		return new MobileSystemEvent(id, name, viewInterIdCount, eventType, typeName, null, null);
	}

	/**
	 * 构建元素之间的基本关联,activity,defaultValue,
	 * triggerElement,Actions,events,JavaExpressions
	 */
	private void initRelationShip() {
		// Each element is handled by at most one branch of the chain below. The chain checks
		// IFMLParameter, then Event, then InteractionFlow, then Action, so the first matching kind
		// wins.
		for(int i=0;i<viewList.size();i++){
			ViewElement element = viewList.get(i);
			//激活表达式
			String activationStr = element.getActivationExpressStr();
			if(activationStr!=null){
				// A path that resolves to an interId with no object in viewList yields null, and
				// that null is stored as the activation expression.
				ViewElement activationExpression = getViewElementByInterId(getInterIdByStr(activationStr));
				// This cast assumes the path points to an ActivationExpression; any other element
				// type throws ClassCastException.
				element.setActivationExpression((ActivationExpression)activationExpression);
			}

			//默认值
			if(element instanceof IFMLParameter){
				IFMLParameter temp = (IFMLParameter) element;
				String defaultValueStr = temp.getDefaultValueUrl();
				if(defaultValueStr!=null){
					ViewElement javaExpression = getViewElementByInterId(getInterIdByStr(defaultValueStr));
					// A default value that points to anything other than an Expression is ignored,
					// and the default stays unset.
					if(javaExpression!=null&&javaExpression instanceof Expression){
						temp.setDefaultValue((Expression)javaExpression);
					}
				}

				//特性元素
				if(element instanceof Field&&!(element instanceof IFMLSlot)){
					List<ViewElement> childList = element.getChildElements();
					if(childList!=null){
						for(int j=0;j<childList.size();j++){
							ViewElement tempChild = childList.get(j);
							if(tempChild instanceof IFMLSlot){
								((Field) element).addChoice((IFMLSlot)tempChild);
							}
						}
					}
				}
				//事件的触发元素为其父辈元素
			}else if(element instanceof Event){
				// An event's trigger is its parent in the XML tree, for example the component the
				// event is declared under.
				Event temp = (Event) element;
				// Events and flows take their trigger from the parent in the XML tree.
				temp.setTriggerElement(temp.getParentElement());
				if(temp.getChildElements()!=null){
					for (ViewElement child : temp.getChildElements()) {
						// Only NavigationFlow children are registered as the event's flows.
						if(child instanceof NavigationFlow){
							temp.addFlow((InteractionFlow) child);
							continue;
						}
						// If an event has more than one InteractionFlowExpression child, the last
						// one wins.
						if(child instanceof InteractionFlowExpression){
							temp.setInteractionFlowExpression((InteractionFlowExpression) child);
						}
					}
				}
				//交互流的处理，触发元素为父辈元素，目标为交互流上写明的元素
			}else if(element instanceof InteractionFlow){
				InteractionFlow temp = (InteractionFlow) element;
				temp.setTriggerElement(temp.getParentElement());
				// A flow without a target attribute keeps a null target.
				String targetStr = temp.getTargetStr();
				if(targetStr!=null){
					temp.setTargetElement(getViewElementByInterId(getInterIdByStr(targetStr)));
				}


				List<String[]> paramList = temp.getParamStrList();
				if(paramList!=null&&!paramList.isEmpty()){
					for(String[] pair:paramList){
						// Only three-part entries are resolved; a part that is missing or has the
						// wrong kind becomes null inside the ParaPair.
						if(pair.length == 3){
							ViewElement tempElement1 = null;
							ViewElement tempElement2 = null;
							ViewElement tempElement3 = null;
							if(!"".equals(pair[0])){
								tempElement1 = 	(getViewElementByInterId(getInterIdByStr(pair[0])));
							}
							if(!"".equals(pair[1])){
								tempElement2 = 	(getViewElementByInterId(getInterIdByStr(pair[1])));
							}
							if(!"".equals(pair[2])){
								tempElement3 = 	(getViewElementByInterId(getInterIdByStr(pair[2])));
							}
							ParaPair paraPair = new ParaPair((tempElement1!=null&&tempElement1 instanceof IFMLParameter)?(IFMLParameter)tempElement1 :null,
									(tempElement2!=null&&tempElement2 instanceof IFMLParameter)?(IFMLParameter)tempElement2 :null,
											(tempElement3!=null&&tempElement3 instanceof Expression)?(Expression)tempElement3 :null);
							temp.addParaPair(paraPair);
						}
					}
				}
				//动作的处理
			}else if(element instanceof Action){
				// An action whose expression path resolves to something other than an Expression
				// keeps no Java expression.
				Action temp = (Action) element;
				String javaExpressionStr = temp.getExpressionStr();
				if(javaExpressionStr!=null){
					ViewElement expression = getViewElementByInterId(getInterIdByStr(javaExpressionStr));
					if(expression!=null&&expression instanceof Expression){
						temp.setJavaExpression((Expression)expression);
					}
				}
			}
		}
	}

	/**
	 * 初始化dataFlowList，navigationFlowList，systemEvents列表
	 */
	private void initFlowList() {
		// Each collection is created only when still null, so init's single call starts from empty
		// collections.
		if(dataFlowList == null){
			dataFlowList = new ArrayList<>();
		}
		if(navigationFlowList == null){
			navigationFlowList = new ArrayList<>();
		}
		if(systemEvents == null){
			systemEvents = new HashMap<>();
		}
		if(viewList!=null){
			for(int i=0;i<viewList.size();i++){
				ViewElement e = viewList.get(i);
				// The DataFlow test comes first, so a data flow never reaches the navigation-flow
				// branches.
				if(e!=null&&e instanceof DataFlow){
					dataFlowList.add((DataFlow) e);
				}else if(e!=null&&e instanceof NavigationFlow){
					// The grouping relies on the triggers set by initRelationShip. A flow declared
					// under a system event is stored in the map under that event and is kept out
					// of navigationFlowList.
					if(((NavigationFlow) e).getTriggerElement() instanceof SystemEvent){
						List<NavigationFlow> temp = systemEvents.get(((NavigationFlow) e).getTriggerElement());
						if(temp==null){
							temp = new ArrayList<>();
							// The first flow of each system event creates that event's list; later
							// flows of the same event are appended to it.
							systemEvents.put((SystemEvent) ((NavigationFlow) e).getTriggerElement(), temp);
						}
						temp.add((NavigationFlow) e);
					}else{
						navigationFlowList.add((NavigationFlow) e);
					}
				}
			}
		}
	}

	/**
	 * 初始化所有视图组件对控件的引用列表
	 */
	private void initReferenceToField() {
		// Each ViewComponent receives a new list holding only its direct Field children, in child
		// order. The list is empty when there are none, and fields nested deeper are not included.
		for(int i=0;i<viewList.size();i++){
			ViewElement temp = viewList.get(i);
			if(temp instanceof ViewComponent){
				List<ViewElement> childs = temp.getChildElements();
				List<Field> fields = new ArrayList<>();
				if(childs!=null){
					for(int j=0;j<childs.size();j++){
						ViewElement temp2 = childs.get(j);
						if(temp2 instanceof Field){
							fields.add((Field)temp2);
						}
					}
				}
				((ViewComponent)temp).setChildFields(fields);
			}
		}
	}


	//初始化部件相关的内容
	private void initModulePart() {
		for(int i=0;i<viewList.size();i++){
			ViewElement temp = viewList.get(i);
			// Module definitions need nothing here; they are filled from their port definitions
			// and instances.
			if(temp instanceof ModuleDefinition){
				continue;
			}
			//如果为端口定义
			if(temp instanceof PortDefinition){
				// A port definition's parent is expected to be a ModuleDefinition; any other
				// parent throws ClassCastException at the next cast.
				ViewElement parent = temp.getParentElement();
				((PortDefinition)temp).setModuleDef((ModuleDefinition) parent);
				// Any port definition that is not an InputPortDefinition is filed as an output
				// definition.
				if(temp instanceof InputPortDefinition){
					((ModuleDefinition)parent).addInputPortDef((PortDefinition)temp);
				}else{
					((ModuleDefinition)parent).addOutputPortDef((PortDefinition)temp);
				}
			}else if(temp instanceof Port){
				// Ports must carry both "module" and "portDefinition" paths; a null path throws in
				// getInterIdByStr.
				ViewElement module = getViewElementByInterId(getInterIdByStr(((Port)temp).getModuleUrl()));
				((Port)temp).setModule((Module)module);

				// The definition is found through the same DOM path lookup, and that lookup throws
				// if the path is null or broken.
				ViewElement portDef = getViewElementByInterId(getInterIdByStr(((Port)temp).getPortDefUrl()));
				((Port)temp).setPortDef((PortDefinition)portDef);

				// Anything other than an InputPortDefinition, including a null lookup result,
				// makes the port an output port.
				if(portDef instanceof InputPortDefinition){
					((Port)temp).setInput(true);
					((Module)module).addInputPort((Port)temp);
				}else{
					((Port)temp).setInput(false);
					((Module)module).addOutputPort((Port)temp);
				}
			}else if(temp instanceof Module){
				// The module and its definition are linked in both directions, so each definition
				// lists all of its instances.
				ViewElement moduleDef  = getViewElementByInterId(getInterIdByStr(((Module)temp).getModuleDefUrl()));
				((Module)temp).setModuleDef((ModuleDefinition) moduleDef);
				((ModuleDefinition) moduleDef).addModuleInstance((Module) temp);
			}
		}
	}

	/**
	 * 将所有流连接到Module
	 */
	private void initFlowsToModules(){
		//输入端口获取的流,
		Map<InputPortDefinition,NavigationFlow> inputPortDefFlows = new HashMap<>();
		//输出端口流到的流列表
		Map<OutputPortDefinition,List<NavigationFlow>> outputPortDefFlows = new HashMap<>();

		// First pass: this builds two indexes over the inner flows of module definitions. One
		// holds the flow that starts at each input port definition; the other lists the flows that
		// end at each output port definition. A flow that does both is indexed only as starting at
		// an input port definition.
		for(int i=0;i<navigationFlowList.size();i++){
			NavigationFlow nowOne = navigationFlowList.get(i);
			if(nowOne.getTriggerElement() instanceof InputPortDefinition){
				// Only one flow is kept for each input port definition; a later flow replaces an
				// earlier one.
				inputPortDefFlows.put((InputPortDefinition) nowOne.getTriggerElement(), nowOne);

			}else if(nowOne.getTargetElement() instanceof OutputPortDefinition){
				// The list is created on first use and put back under the same key each time, so
				// repeated flows to one output definition accumulate.
				List<NavigationFlow> temp = outputPortDefFlows.get((OutputPortDefinition) nowOne.getTargetElement());
				if(temp==null){
					temp = new ArrayList<>();
				}
				temp.add(nowOne);
				outputPortDefFlows.put((OutputPortDefinition) nowOne.getTargetElement(), temp);
			}
		}

		// Flows added inside this loop are visited again as it goes on, because the size is read
		// every time round; the copies no longer target or start at ports, so they are not
		// expanded again.
		for(int i=0;i<navigationFlowList.size();i++){
			NavigationFlow nowOne = navigationFlowList.get(i);
			// Incoming case: an outer flow F reaches input Port P of module M, and P's definition
			// D has inner flow G from D to X. A copy of F is made whose target is X, so navigation
			// skips the port.
			if(nowOne.getTargetElement() instanceof Port){
				Port targetPort = (Port) nowOne.getTargetElement();
				//如果是输入端口，那么为将导航流的触发移到触发部件端口上
				if(targetPort.isInput()){
					//获取所有关联输入实例端口定义上的流
					NavigationFlow tobeChange = inputPortDefFlows.get((InputPortDefinition) targetPort.getPortDef());
					// An input port whose definition has no inner flow gets no copy, and its
					// original flow is removed in the cleanup below.
					if(tobeChange==null){
						continue;
					}
					// The counter is pre-incremented, so new ids start one past its value. For
					// example, if parsing left it at 41, this copy gets 42.
					viewInterIdCount ++;
					NavigationFlow newOne = new NavigationFlow(nowOne, viewInterIdCount);
					newOne.setTargetElement(tobeChange.getTargetElement());
					// The copy is registered on its event's flow list but not added to the event's
					// child elements.
					if(newOne.getTriggerElement() instanceof Event){
						((Event)newOne.getTriggerElement()).addFlow(newOne);
					}
					//如果触发元素为action对象，那么 设置其父辈上游的流
					if(newOne.getTriggerElement() instanceof ActionEvent){
						// An ActionEvent's trigger is assumed to be an Action, which was set from
						// its parent in initRelationShip.
						Action action = (Action) ((ActionEvent)newOne.getTriggerElement()).getTriggerElement();
						NavigationFlow setOne = null;
						// Linear search; only the first flow whose target is the action is marked.
						for(int x=0;x<navigationFlowList.size();x++){
							if(navigationFlowList.get(x).getTargetElement()==action){
								setOne = navigationFlowList.get(x);
								break;
							}
						}
						if(setOne!=null){
							setOne.setInoutModule(true);
							setOne.setToModule(targetPort.getModule());
						}
					}else{
						newOne.setInoutModule(true);
						newOne.setToModule(targetPort.getModule());
					}

					// Appended copies are visited later in this same loop, but they neither target
					// a port nor start at one, so they are not expanded again.
					navigationFlowList.add(newOne);
				}
			}
			else if (nowOne.getTriggerElement() instanceof Port){
				Port triggerPort = (Port) nowOne.getTriggerElement();
				//如果是输出，那么将目标的部件节点换掉为nowOne的目标
				if(!triggerPort.isInput()){
					//获取所有关联端口定义的输出流
					List<NavigationFlow> tobeChanges = outputPortDefFlows.get((OutputPortDefinition) triggerPort.getPortDef());
					if(tobeChanges==null){
						continue;
					}
					for(int j=0;j<tobeChanges.size();j++){
						//如果触发元素是ActionEvent，那么需追加ActionEvent和Action元素
						if(tobeChanges.get(j).getTriggerElement() instanceof ActionEvent){

							ActionEvent oldEvent = (ActionEvent) tobeChanges.get(j).getTriggerElement();

							Action oldAction = (Action) oldEvent.getTriggerElement();
							//老的在Action之前的流
							NavigationFlow oldActionBefore = null;
							// Finds the first flow that leads into the original action; its copy
							// becomes the flow into the new action.
							for(int x=0;x<navigationFlowList.size();x++){
								if(navigationFlowList.get(x).getTargetElement()==oldAction){
									oldActionBefore = navigationFlowList.get(x);
									break;
								}
							}

							// Four ids are taken in a row. For example, with the counter at 50,
							// the before-flow gets 51, the action 52, the event 53 and the
							// after-flow 54.
							viewInterIdCount ++;
							NavigationFlow newActionBefore = new NavigationFlow(oldActionBefore, viewInterIdCount);
							viewInterIdCount ++;
							// The clone keeps the original action's id, name and Java expression,
							// but gets a fresh interId and an empty child list.
							Action newAction = new Action(oldAction.getId(), oldAction.getName(), viewInterIdCount, null, null, new ArrayList<>());
							newAction.setJavaExpression(oldAction.getJavaExpression());

							viewInterIdCount ++;
							ActionEvent newActionEvent = new ActionEvent(oldEvent.getId(), oldEvent.getName(), viewInterIdCount, null, new ArrayList<>());

							viewInterIdCount ++;
							NavigationFlow newActionAfter = new NavigationFlow(tobeChanges.get(j), viewInterIdCount);
							newActionAfter.setTargetElement(nowOne.getTargetElement());

							// The after-flow is re-parented under the new event, so its trigger is
							// no longer the event inside the module definition.
							newActionAfter.setParentElement(newActionEvent);
							newActionAfter.setTriggerElement(newActionEvent);

							//设置流的触发对象
							Event triggerEvent = (Event) newActionBefore.getTriggerElement();
							triggerEvent.addFlow(newActionBefore);
							triggerEvent.getChildElements().add(newActionBefore);
							//设置流的触发对象和子元素
							newActionBefore.setTargetElement(newAction);

							newAction.getChildElements().add(newActionEvent);

							// Parent and trigger of the new event are both the new action,
							// matching how initRelationShip links parsed events.
							newActionEvent.setParentElement(newAction);
							newActionEvent.setTriggerElement(newAction);
							newActionEvent.getChildElements().add(newActionAfter);

							//设置模块化标识
							newActionBefore.setInoutModule(true);
							newActionBefore.setToModule(triggerPort.getModule());

							newActionEvent.addFlow(newActionAfter);

							// The new action and event are added to viewList so that later
							// getViewElementByInterId lookups can find them; the new flows are not
							// added to viewList.
							viewList.add(newActionEvent);
							viewList.add(newAction);

							navigationFlowList.add(newActionBefore);
							navigationFlowList.add(newActionAfter);
						}else{
							// Simple outgoing case: the inner flow is copied, registered as a
							// child and flow of its triggering event, and sent to the element
							// outside the module.
							viewInterIdCount ++;
							NavigationFlow newOne = new NavigationFlow(tobeChanges.get(j), viewInterIdCount);

							// The inner flow's trigger must be an Event, otherwise this cast
							// throws ClassCastException.
							Event triggerEvent = (Event) newOne.getTriggerElement();

							triggerEvent.getChildElements().add(newOne);
							triggerEvent.addFlow(newOne);
							newOne.setTargetElement(nowOne.getTargetElement());

							newOne.setInoutModule(true);
							newOne.setToModule(triggerPort.getModule());

							navigationFlowList.add(newOne);
						}
					}
				}
			}
		}
		//遍历列表，删除所有的与port挂钩的流，删除所有在 input def 和 output def的流，删除输出后面为event的流
		int index = 0;
		List<ViewElement> actionList = new ArrayList<>();
		while(index<navigationFlowList.size()){
			NavigationFlow temp = navigationFlowList.get(index);
			if(temp.getTargetElement() instanceof Port||temp.getTriggerElement() instanceof Port){
				if(temp.getTriggerElement() instanceof Event){
					Event triggerEvent = (Event)temp.getTriggerElement();
					// Only the port-linked flows are taken off their event's flow list; the
					// event's child elements keep them.
					triggerEvent.getFlowList().remove(temp);
				}
				// Removing by index without advancing lets the element that moves into this slot
				// be checked next.
				navigationFlowList.remove(index);
			}else if(temp.getTriggerElement() instanceof InputPortDefinition){
				// Flows that start at an input port definition leave navigationFlowList only,
				// since their trigger is not an Event.
				navigationFlowList.remove(index);
			}else if (temp.getTargetElement() instanceof OutputPortDefinition){
				if(temp.getTriggerElement() instanceof ActionEvent){
					// The recorded element is the ActionEvent's trigger, which is the action
					// inside the module definition.
					actionList.add(((ActionEvent)temp.getTriggerElement()).getTriggerElement());
				}
				navigationFlowList.remove(index);
			}else{
				++index;
			}
		}
		//再删除所有后面为刚删除Action的流
		index = 0;
		while(index<navigationFlowList.size()){
			NavigationFlow temp = navigationFlowList.get(index);
			if(actionList.contains(temp.getTargetElement())){
				// Flows into the recorded actions are assumed to be triggered by an Event; any
				// other trigger throws ClassCastException.
				Event triggerEvent = (Event)temp.getTriggerElement();
				triggerEvent.getFlowList().remove(temp);
				navigationFlowList.remove(index);
			}else{
				++index;
			}
		}
	}

	/**
	 * 为没有导航流的返回事件生成指向空元素的导航流
	 */
	private void initBackFlow(){
		// The list is rebuilt on each call, but it is called only once, from init.
		backFlowList = new ArrayList<>();
		for(ViewElement view:viewList){
			// Matching is by the name "back", ignoring case; a back event with no flows gets a
			// flow to the NullElement singleton so that every back event has a target.
			if (view instanceof Event&&"back".equalsIgnoreCase(view.getName())){
				Event backEvent = (Event) view;
				//注意，是否已经存在对于其它界面的导航流
				if(backEvent.getFlowList()==null||backEvent.getFlowList().isEmpty()){
					viewInterIdCount++;
					// The new flow takes the next counter value, after any ids used by module
					// rewiring.
					NavigationFlow flow =  new NavigationFlow(null, null, viewInterIdCount, backEvent, null);
					flow.setTargetElement(NullElement.getInstance());
					flow.setTriggerElement(backEvent);
					// The flow is linked both as a child and as a flow of the event, so it is
					// reachable the same way as a parsed flow.
					backEvent.addChildElement(flow);
					backEvent.addFlow(flow);
					backFlowList.add(flow);
					navigationFlowList.add(flow);
				}
			}
		}
	}

	/**
	 * 通过路径串得到对应模型元素的interId
	 * 值的格式为:前三个字符之后为以"/@"分隔的"元素名.序号"
	 * @param idStr
	 * @return
	 */
	private int getInterIdByStr(String idStr){
		// The path string has a three-character prefix dropped, then each "/@"-separated step is
		// "childName.index" resolved from the document root; a step without ".index" means the
		// first child of that name. Example: prefix + "interactionFlowModel/@viewElements.2"
		// selects the third "viewElements" child of "interactionFlowModel". A bad index throws
		// IndexOutOfBoundsException, and a target that never got an interId throws
		// NumberFormatException.
		String targetStr = idStr.substring(3);
		// After the prefix is dropped, the rest is split into one step per "/@" separator.
		String parents[] = targetStr.split("/@");
		Element targetElement = root;
		for(String elementStr:parents){
			String temp[] = elementStr.split("\\.");
			String typeName = temp[0];
			int number = 0;
			if(temp.length>=2){
				number = Integer.parseInt(temp[1]);
			}
			// The index counts only siblings with that exact name, so "viewElements.2" ignores any
			// children with other names.
			targetElement = targetElement.elements(typeName).get(number);
		}
		// This works only because getViewElementByType and getViewElementByQName wrote "interId"
		// back into the DOM while the tree was being built, so every lookup must run after init's
		// first loop.
		return Integer.parseInt(targetElement.attributeValue("interId"));
	}


	/**
	 * 通过interId得到ViewElement
	 * @param interId
	 * @return
	 */
	private ViewElement getViewElementByInterId(int interId){
		// Linear search that returns the first match. Each lookup costs time proportional to the
		// size of viewList, and objects appended by initFlowsToModules can be found too.
		for(ViewElement e:viewList){
			if(interId == e.getInterId()){
				return e;
			}
		}
		return null;
	}

	/**
	 * 通过interId得到DomainElement
	 * @param interId
	 * @return
	 */
	private DomainElement getDomainElementByInterId(int interId){
		// Matches on the interIds the domain elements already carry; this class never assigns
		// them. Returns null when nothing matches.
		for(DomainElement e:domainList){
			if(interId == e.getInterId()){
				return e;
			}
		}
		return null;
	}


	/**
	 * 通过Id得到UmlElement
	 * @param id
	 * @return
	 */
	private UmlElement getUmlElementById(String id){
		// Exact string match on the UML id; returns null when no element has that id.
		for(UmlElement e:umlList){
			if(e.getId().equals(id)){
				return e;
			}
		}
		return null;
	}

	public ViewElement getInteractionFlowModelElement() {
		return interactionFlowModelElement;
	}

	/**
	 * Returns the live list, so changes made by a caller change this object's state.
	 */
	public List<ViewElement> getViewElementList() {
		return viewList;
	}

	/**
	 * The live list, after port rewiring and with the back flows appended.
	 */
	public List<NavigationFlow> getNavigationFlowList() {
		return navigationFlowList;
	}

	/**
	 * Replaces the list only; nothing is re-linked or recomputed.
	 */
	public void setNavigationFlowList(List<NavigationFlow> navigationFlowList) {
		this.navigationFlowList = navigationFlowList;
	}

	public List<DataFlow> getDataFlowList() {
		return dataFlowList;
	}

	public void setDataFlowList(List<DataFlow> dataFlowList) {
		this.dataFlowList = dataFlowList;
	}

	/**
	 * The map is keyed by the event objects themselves, so a lookup needs the same SystemEvent
	 * object that init stored.
	 */
	public Map<SystemEvent, List<NavigationFlow>> getSystemEvents() {
		return systemEvents;
	}

	public void setSystemEvents(Map<SystemEvent, List<NavigationFlow>> systemEvents) {
		this.systemEvents = systemEvents;
	}

	/**
	 * Holds only flows created by initBackFlow, each targeting the NullElement singleton.
	 */
	public List<NavigationFlow> getBackFlowList() {
		return backFlowList;
	}


	public void setBackFlowList(List<NavigationFlow> backFlowList) {
		this.backFlowList = backFlowList;
	}
}
