package ObtaNex.tools;

import ObtaNex.core.Action;
import ObtaNex.core.ActionEvent;
import ObtaNex.core.DataFlow;
import ObtaNex.core.Event;
import ObtaNex.core.Module;
import ObtaNex.core.ModuleDefinition;
import ObtaNex.core.NavigationFlow;
import ObtaNex.core.NullElement;
import ObtaNex.core.PortDefinition;
import ObtaNex.core.SystemEvent;
import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewComponent;
import ObtaNex.core.ViewContainer;
import ObtaNex.core.ViewElement;
import ObtaNex.core.ViewElementEvent;
import ObtaNex.extension.Field;
import ObtaNex.extension.FormComponent;
import ObtaNex.extension.IFMLParameter;
import ObtaNex.extension.IFMLSlot;
import ObtaNex.extension.OnInputEvent;
import ObtaNex.extension.OnSelectEvent;
import ObtaNex.extension.OnSubmitEvent;
import ObtaNex.mobileExtension.MobileSystemEvent;
import ObtaNex.mobileExtension.MobileSystemType;
import ObtaNex.mobileExtension.mobileComponentExt.ProgressBar;
import ObtaNex.mobileExtension.other.ProcessField;
import ObtaNex.ownExtension.ExpForFlow;
import ObtaNex.ownExtension.StateResult;
import ObtaNex.ownExtension.StepCarrier;
import ObtaNex.ownExtension.StepState;
import ObtaNex.ownExtension.StepStateActResult;
import ObtaNex.ownExtension.TestCaseCarrier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import testcasegenerator.popup.actions.GenAction;

public class CaseGenerator {
	private GenAction genaction = null;
	// 读取xml可以获取到的所有元素
	private List<ViewElement> elementList = null;
	// 读取xml可以获取到的所有事件信息——用于寻找某Event的跳转去向和是否存在循环
	private List<NavigationFlow> navigationFlowList = null;
	// 读取xml可以获取到的所有数据信息
	private List<DataFlow> dataFlowList = null;
	// 读入uml图后获得的UML信息
	private List<UmlElement> umlElementList = null;
	// 系统事件列表
	private Map<SystemEvent, List<NavigationFlow>> systemEvents = null;
	// 系统事件列表
	private Map<SystemEvent, List<ViewElement>> systemEventMap = null;
	// 读取xml可以获取到的所有事件信息——用于返回事件
	private List<NavigationFlow> backFlowList = null;
	// 根最大的模型——用于初始化边和寻找初始边
	private ViewElement interactionFlowModel = null;
	// 单个功能路径中可以循环的最多次数
	public static int maxCircleNum = 2;
	// 单个功能路径中最多可以存在的相应节点的数量
	public static int LongestStepNum = 10;
	// 如果采用walker的方法时，需要去定义LongestStepNum时用到这个参数
	private static int midNum = LongestStepNum / 2;
	
	// 覆盖长度
	private static int coverLength = 1;

	// MOBL载体在初始状态的载体对象
	private StepState initCarrierState = null;
	// MOBL载体在初始状态时可以执行的第一条边
	private Map<Integer, NavigationFlow> firstNavigationFlows = null;
	private List<NavigationFlow> firstNavigationFlowList = null;
	// 已覆盖的路径列表，Key为边ID（多条边时以空格分隔）
	private Map<String, Integer> coverMap = null;
	// 所有的覆盖对列表
	private Map<String, Integer> allCoverMap = null;
	// 总覆盖率
	private float coverRate = 0f;
	// 探索的路径数量，用来测试当前启发式算法和walker算法分别需要探索的路径
	private static long num = 0L;
	// 探索的Z3使用数量，用来测试当前启发式算法和walker算法分别需要探索的路径
	public static long z3Num = 0L;
	// 用来限制在本算法同一组中的最多覆盖数，目前未使用
	private static int maxNumPerCover = 1;
	// 每个转换对在某一个状态时跳转后的导致的状态转换
	private static Map<String, Map<NavigationFlow, String>> visiableChangeList = null;
	// 每个事件目标的最外层容器
	private static Map<NavigationFlow, ViewContainer> flowToContainerList = null;
	// 每个事件起始处的最外层容器
	private static Map<NavigationFlow, ViewContainer> flowFromContainerList = null;
	// 每个XOR容器下的所有子容器
	private static Map<ViewContainer, List<ViewContainer>> XORContainerList = null;
	// 每个XOR状态下的每个转移对可以依托的转移对的列表
	private static Map<String, Map<NavigationFlow, List<NavigationFlow>>> nextFlowStaticList = null;
	// 指向Action的转移对与该Action的ActionEvent所触发的转移对的对应关系
	private Map<NavigationFlow, NavigationFlow> ActionPair = null;
	private Map<NavigationFlow, List<NavigationFlow>> previousFlowStaticList = null;
	// 对于Step而言，有输入数据条件的才会有的map
	private static Map<NavigationFlow, List<Field>> inputFlowMap = null;
	// 测试案例的列表，因为是多线程，之前的caseList的=已经对全局变量的赋值方案不太适用，因此需要在类中定义一个新的全局变量
	// 边对路径的Key：边ID 空格 边ID ……
	private Map<String, TestCaseCarrier> caseList = null;
	// 线程池
	private ThreadPoolExecutor executor = null;

	private List<Future<?>> futures = null;
	// 已启动的线程计数，用于生成线程名
	private static int threadNum = 0;

	// 当前用户普通事件的时候需要添加互斥锁
	public static ReentrantLock normalLock = new ReentrantLock();

	// 测试案例计数
	private static long testNum = 0L;
	// 为了测试首次计算，计算所有的事件的路径的数量
	private static int testEdgeNum = 0;
	// 总边对数量
	private static int testEdgePairNum = 0;

	// 添加线程的互斥锁
	private static ReentrantLock addThreadlock = new ReentrantLock(false);
	// 对于线程激活数控制的读写锁
	private static ReadWriteLock threadNumlock = new ReentrantReadWriteLock(false);
	// 要激活的线程的最大数量
	private final static int ACTIVETHREADNUM = 1;
	// 当前激活的线程的数量
	private static int activeNum = 0;

	public CaseGenerator(GenAction genaction, List<ViewElement> elementList, ViewElement interactionFlowModel,
			List<NavigationFlow> navigationFlowList, Map<SystemEvent, List<NavigationFlow>> systemEventMap,
			List<DataFlow> dataFlowList, List<UmlElement> umlElementList, List<NavigationFlow> backFlowList) {
		this.genaction = genaction;
		this.elementList = elementList;
		this.navigationFlowList = navigationFlowList;
		this.systemEvents = systemEventMap;
		this.dataFlowList = dataFlowList;
		this.interactionFlowModel = interactionFlowModel;
		this.umlElementList = umlElementList;
		this.backFlowList = backFlowList;
	}

	/**
	 * Get all the coverage map of the case.
	 */
	public Map<String, TestCaseCarrier> generateCases() {
		// 初始化系统事件列表
		systemEventMap = initSystenEventMap(systemEvents);
		// 初始化根据初始状态获取当前可用转移对列表的流程，后面如果需要计算各个状态下的转移对关系，也在其中
		nextFlowStaticList = initVisiableFlowList();
		// 初始线程的入口为默认容器下标志容器和默认容器下的其他容器中出发的边
		if (null != interactionFlowModel) {
			List<ViewContainer> childContainer = interactionFlowModel.getDirectChildContainer();

			// 如果interactionFlowModel的子元素中含有ModuleDefinition的话，我们理论上也要将其考虑进去
			// 获取其直接子容器
			for (ViewElement e : interactionFlowModel.getChildElements()) {
				if (e instanceof ModuleDefinition) {
					// Containers under a ModuleDefinition are added as possible entry containers.
					// This extends the same list returned by getDirectChildContainer.
					childContainer.addAll(e.getDirectChildContainer());
				}
			}

			// 获取到所有可能的入口container，初始化这些容器的转移事件
			firstNavigationFlows = initFirsts(childContainer);
			firstNavigationFlowList = new ArrayList<NavigationFlow>();
			for (Entry<Integer, NavigationFlow> entry : firstNavigationFlows.entrySet()) {
				firstNavigationFlowList.add(entry.getValue());
			}
		}

		// 用来最终存储结果的caseList，map的第一个key为该组测试案例的覆盖信息，map的第二个key为测试案例中的序号
		caseList = new LinkedHashMap<>();

		for (NavigationFlow test : navigationFlowList) {
			if (test.getTriggerElement() instanceof Event) {
				@SuppressWarnings("unused")
				ViewElement element = test.getTriggerElement().getParentElement();
			}
		}

		// 统计非ActionEvent触发的事件数量
		testEdgeNum = 0;
		// Only flows not triggered by an ActionEvent count as events. Flows triggered by an
		// ActionEvent ride along with their Action flow.
		for (NavigationFlow test : navigationFlowList) {
			if (!(test.getTriggerElement() instanceof ActionEvent)) {
				testEdgeNum += 1;
			}
		}

		this.genaction.addResult("事件总数：" + testEdgeNum);
		System.out.println("事件总数：" + testEdgeNum);

		// 以下是初始化了一个map,这个map的key为数据输入事件，其Value为这些事件需要填写的数据数组
		inputFlowMap = initInputFlowMap();

		StepState.initExpsForFlow(navigationFlowList);

		// 初始化边对状态列表信息
		allCoverMap = getCoverMap(coverLength);

		coverMap = new HashMap<String, Integer>();

		// 用来存储边对ID值的字符串集合
		Set<String> pairNum = new HashSet<String>();
		// Counts distinct "from to" ID pairs across all XOR states. The same pair reached in
		// several states is counted once.
		for (Entry<String, Map<NavigationFlow, List<NavigationFlow>>> entry : nextFlowStaticList.entrySet()) {
			Map<NavigationFlow, List<NavigationFlow>> map = entry.getValue();
			for (Entry<NavigationFlow, List<NavigationFlow>> innerentry : map.entrySet()) {
				for (NavigationFlow innerFlow : innerentry.getValue()) {
					pairNum.add(innerentry.getKey().getInterId() + " " + innerFlow.getInterId());
				}
			}
		}
		testEdgePairNum = pairNum.size();
		System.out.println("边对总数: " + testEdgePairNum);

		genaction.addLog("总事件统计：");

		for (NavigationFlow flow : navigationFlowList) {
			System.out.print("边ID为：" + flow.getInterId());
			ViewElement trigger = flow.getTriggerElement();
			if (trigger instanceof Event) {
				trigger = trigger.getParentElement();
			}
			System.out.print("   trigger为：" + trigger.getName());
			System.out.println("     target为：" + flow.getTargetElement().getName());
			genaction.addLog("事件ID为：" + flow.getInterId() + "   trigger为：" + trigger.getName() + "     target为："
					+ flow.getTargetElement().getName());
		}
		genaction.addResult("总事件覆盖进度: 0/" + testEdgeNum);

		// 根据启动时添加的首线程们来进行线程池的构造同时开启所有的首线程
		executor = new ThreadPoolExecutor(ACTIVETHREADNUM, ACTIVETHREADNUM, 5, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(30000));

		futures = Collections.synchronizedList(new ArrayList<Future<?>>());

		for (NavigationFlow flow : firstNavigationFlowList) {
			IFMLThread thread = new IFMLThread(flow, new ArrayList<NavigationFlow>(), new ArrayList<StepCarrier>());
			futures.add(executor.submit(thread));
		}

		// futures grows while threads submit more tasks, so the loop reads size() on every pass
		// and waits for late additions too. Exceptions are printed and the wait continues with the
		// next future.
		for (int i = 0; i < futures.size(); i++) {
			Future<?> future;
			try {
				future = futures.get(i);
				future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		genaction.addResult("\n路径遍历总数为:" + num);
		System.out.println("总遍历路径数:" + num);
		System.out.println("总用到Z3:" + z3Num);

		// 标识出没有被覆盖到的转移对
		if (coverLength == 1) {
			// 找出没有被覆盖到的转移对，仍需要进行一些标注
			List<NavigationFlow> testList = new ArrayList<NavigationFlow>();
			for (int x = 0; x < navigationFlowList.size(); x++) {
				NavigationFlow a = navigationFlowList.get(x);
				if (a.getTriggerElement() instanceof ActionEvent) {
					continue;
				}
				// 目前只是查找是否有第一个对应的元素，只使用目前取第一个的策略如果有大量的状态变化了会出现问题，此处尚不清楚应该如何进行优化
				if (!caseList.containsKey(a.getInterId() + "_1")) {
					testList.add(a);
				}
			}

			for (int x = 0; x < testList.size(); x++) {
				NavigationFlow a = testList.get(x);
				System.out.print(a.getTriggerElement().getParentElement().getName() + "       ");
				System.out.print(a.getInterId() + "       ");
				System.out.print(a.getTargetElement().getName() + "       ");
				if (a.isInoutModule()) {
					System.out.print("module:" + a.getToModule().getName());
				}
				System.out.println();
			}
		} else if (coverLength == 2) {
			// 基于case列表的情况，获得未被覆盖到的列表
			for (String str : caseList.keySet()) {
				// Removes the "_1" suffix so the remaining key can be matched against the pair
				// strings in pairNum.
				if (str.endsWith("_1")) {
					str = str.substring(0, str.length() - 2);
					if (pairNum.contains(str)) {
						pairNum.remove(str);
					}
				}
			}
			for (String pair : pairNum) {
				System.out.println(pair);
			}
		}

		// 我们这边来尝试给出单点覆盖的路径中的系统事件的第二个要求，系统事件添加到已有路径中假定一下
		List<SystemEvent> addedEvent = new ArrayList<SystemEvent>();
		for (Entry<SystemEvent, List<ViewElement>> entry : systemEventMap.entrySet()) {
			List<ViewElement> list = entry.getValue();
			// A null target means an Action reached by the system event has no ActionEvent flow
			// leading on. Only these system events are inserted into existing cases.
			if (list.contains(null)) {
				addedEvent.add(entry.getKey());
			}
		}

		// 每个系统事件随机插入到约10%的路径中
		int insertNum = (int) (caseList.size() * 0.1);
		// 先把Key列表拿出来
		String[] keys = caseList.keySet().toArray(new String[0]);
		for (SystemEvent se : addedEvent) {
			StepCarrier seCarrier = new StepCarrier(null, null, se, null);
			for (int i = 0; i < insertNum; i++) {
				// 最大是长度-1
				String randomKey = keys[(int) (keys.length * Math.random())];
				List<StepCarrier> nowCarriers = caseList.get(randomKey).carriers;
				// Math.random()*2 is re-evaluated each pass, so each pick inserts the carrier 0, 1
				// or 2 times at random positions.
				for (int times = 0; times < Math.random() * 2; times++) {
					nowCarriers.add((int) (nowCarriers.size() * Math.random()), seCarrier);
				}
				caseList.get(randomKey).carriers = nowCarriers;
			}
		}

		// 对直接使用wifi的部分给出设定
		Event WifiEvent = null;
		for (SystemEvent e : addedEvent) {
			if (e instanceof MobileSystemEvent
					&& ((MobileSystemEvent) e).getMobileSystemEventType() == MobileSystemType.CONECTION_WIFI) {
				WifiEvent = e;
				break;
			}
		}
		// 目前wifi开关默认是insert到了(wifi)之前，只保证了(wifi)之前有wifi开启，而没有保证wifi开启之前必须有关闭，所以如果先弄了连
		// 接wifi再关闭建立了，实际上是要报错的，当然在测试上一般不考虑，知道这种情况，以后如果要改动，可以在这边加以修改
		elementLoop: for (ViewElement e : elementList) {
			// Before the first step triggered by a "(wifi)" element event, a wifi system event is
			// inserted. Once one case has been changed, the loop moves on to the next element, so
			// each element changes at most one case. A case already holding the wifi event is left
			// alone.
			if (e instanceof ViewElementEvent && e.getName().contains("(wifi)")) {
				for (String key : caseList.keySet()) {
					List<StepCarrier> nowSteps = caseList.get(key).carriers;
					boolean hasEvent = false;
					for (int i = 0; i < nowSteps.size(); i++) {
						if (nowSteps.get(i).getTriggerEvent() == WifiEvent) {
							hasEvent = true;
							break;
						}
						// 第一次检测到就处理下一个元素
						if (nowSteps.get(i).getTriggerEvent() == e && !hasEvent) {
							nowSteps.add(i, new StepCarrier(null, null, WifiEvent, null));
							continue elementLoop;
						}
					}
				}
			}
		}

		return caseList;
	}

	/**
	 * Builds the initial carrier state: default XOR children, parameters reset to index -1 and
	 * known values, and Action-to-ActionEvent flow pairs. It then collects the first flows from
	 * the entry containers, keyed by ID so that duplicates collapse.
	 */
	private Map<Integer, NavigationFlow> initFirsts(List<ViewContainer> firstContainers) {
		firstNavigationFlows = new HashMap<Integer, NavigationFlow>();

		// 将初始化的载体附上目前取得的所有信息
		initCarrierState = new StepState(elementList, umlElementList, navigationFlowList);

		// 对于原始的面向Action的载体对象，尝试给ActionEvent分析
		ActionPair = new HashMap<NavigationFlow, NavigationFlow>();
		for (NavigationFlow flow : navigationFlowList) {
			if (flow.getTargetElement() instanceof Action) {
				for (NavigationFlow flow2 : navigationFlowList) {
					if (flow2.getTriggerElement() instanceof ActionEvent
							&& flow.getTargetElement() == ((ActionEvent) flow2.getTriggerElement()).getTriggerElement()) {
						ActionPair.put(flow, flow2);
					}
				}
			}
		}

		// The TreeMap orders entries by the XOR parent's ID, so the state string matches the keys
		// built in loopXORContainers. A parent with no default child is left out, and its string
		// will then match no key.
		TreeMap<Integer, ViewContainer> initXORMap = new TreeMap<Integer, ViewContainer>();
		for (ViewContainer temp : XORContainerList.keySet()) {
			for (ViewContainer innerOne : XORContainerList.get(temp)) {
				if (innerOne.isDefault()) {
					initXORMap.put(temp.getInterId(), innerOne);
					break;
				}
			}
		}
		String XORStateStr = "";
		for (Entry<Integer, ViewContainer> entry : initXORMap.entrySet()) {
			XORStateStr += entry.getValue().getInterId() + " ";
		}
		initCarrierState.setXORstateStr(XORStateStr);

		// 在获取parameterField之前，要先对目前存在的parameter的信息进行查看
		for (ViewContainer container : firstContainers) {
			// 这个地方应该是能初始化层次化的所有的对象
			initParams(initCarrierState, container);
		}

		// 执行到这一步的时候，我们要给这些参数都给定一个初始值，至此，所有的参数对象都会添加到这个里面
		// 因为这个内部变量可能之前运行或者初始化的时候变过了，我们现在要将其全部恢复
		// 将所有的Field的index设为-1
		for (IFMLParameter tempParam : initCarrierState.getParameterField().keySet()) {
			if (tempParam instanceof Field) {
				((Field) tempParam).setIndex(-1);
				tempParam.initIsUnknown(false);
			} else {
				tempParam.initIsUnknown(false);
			}
		}

		// 对初始的参数列表对象赋一下值，在多线程的过程中方便重复赋值
		StepState.setInitParamField(initCarrierState.getParameterField());

		// Returns null for no containers when nothing has been collected, which generateCases
		// would then fail on.
		if (null == firstContainers || firstContainers.isEmpty()) {
			return firstNavigationFlows.isEmpty() ? null : firstNavigationFlows;
		}
		// Among several containers only default or landmark ones act as entries. A single
		// container is always searched.
		if (1 != firstContainers.size()) {
			// 多个容器共存时，从默认和标志容器中持续取得事件对象
			List<ViewContainer> childList = new ArrayList<ViewContainer>();
			for (ViewContainer container : firstContainers) {
				if (container.isDefault() || container.isLandMark()) {
					childList.add(container);
					Map<Integer, NavigationFlow> tempFlows = container.getDirectChildNavigationFlow();
					if (tempFlows != null) {
						firstNavigationFlows.putAll(tempFlows);
					}
				}
			}
			if ((!childList.isEmpty())) {
				for (ViewContainer child : childList) {
					this.getFirstNavigationFlows(firstNavigationFlows, child);
				}
			}
		} else {
			this.getFirstNavigationFlows(firstNavigationFlows, firstContainers.get(0));
		}

		return firstNavigationFlows;
	}

	/**
	 * Collects flows from ViewComponents and from default or landmark subcontainers, recursing
	 * into those subcontainers. Flows with the same ID overwrite each other in the map.
	 */
	private void getFirstNavigationFlows(Map<Integer, NavigationFlow> flowList, ViewContainer parentContainer) {
		// 如果含有子容器，获取子容器中符合两个条件的flow，一个为Parent为ViewComponent,一个为Parent为ViewContainer，但为Default或者LandMark
		// 对于可以直接找到的ViewComponent，直接添加；对于另外一种情况，需要循环搜索之后加入到要找的list里面
		if (null != parentContainer) {
			List<ViewElement> childs = parentContainer.getChildElements();
			if (null == childs) {
				return;
			}
			List<ViewContainer> childList = new ArrayList<ViewContainer>();

			for (int i = 0; i < childs.size(); i++) {
				ViewElement temp = childs.get(i);
				if (temp instanceof ViewComponent) {
					Map<Integer, NavigationFlow> tempFlows = temp.getDirectChildNavigationFlow();
					if (tempFlows != null) {
						flowList.putAll(tempFlows);
					}
				} else if (temp instanceof ViewContainer
						&& (((ViewContainer) temp).isDefault() || ((ViewContainer) temp).isLandMark())) {
					// 对于要查找的Container,将其爬一遍
					Map<Integer, NavigationFlow> tempFlows = temp.getDirectChildNavigationFlow();
					if (tempFlows != null) {
						flowList.putAll(tempFlows);
					}
					childList.add((ViewContainer) temp);
				}
			}
			if (!childList.isEmpty()) {
				for (ViewContainer child : childList) {
					this.getFirstNavigationFlows(flowList, child);
				}
			}
		}
	}

	/**
	 * 依据初始化容器递归初始化每个页面中的所有参数对象
	 */
	private StepState initParams(StepState initState, ViewContainer container) {
		if (container != null) {
			List<ViewElement> child = container.getChildElements();
			if (child != null && !child.isEmpty()) {
				for (int i = 0; i < child.size(); i++) {
					ViewElement e = child.get(i);
					// 查看element是否是容器化的parameter
					if (e instanceof IFMLParameter) {
						initState.addParamterField((IFMLParameter) e,
								initState.dealWithDefaultExpression((IFMLParameter) e));
					} else if (e instanceof ViewComponent) {
						List<ViewElement> componentChild = e.getChildElements();
						if (componentChild != null && !componentChild.isEmpty()) {
							for (int j = 0; j < componentChild.size(); j++) {
								ViewElement e2 = componentChild.get(j);
								if (e2 instanceof IFMLParameter && !(e2 instanceof IFMLSlot)) {
									initState.addParamterField((IFMLParameter) e2,
											initState.dealWithDefaultExpression((IFMLParameter) e2));
								}
							}
						}
					} else if (e instanceof ViewContainer) {
						// 这边发现子元素的时候应该也是爬一遍
						initParams(initState, (ViewContainer) e);
					}
				}
				return initState;
			}
		}
		return initState;
	}

	/**
	 * 初始化事件的输入数组map
	 * 
	 * @return map初始化的结果：key为事件Flow；value为输入Field的列表
	 */
	private Map<NavigationFlow, List<Field>> initInputFlowMap() {
		inputFlowMap = new HashMap<NavigationFlow, List<Field>>();
		for (NavigationFlow flow : navigationFlowList) {
			if (flow.getTriggerElement() instanceof Event && !(flow.getTriggerElement() instanceof ActionEvent)) {
				Event triggerEvent = (Event) flow.getTriggerElement();
				// 找出此事件的触发元素
				ViewElement triggerElement = triggerEvent.getTriggerElement();
				List<Field> fieldList = new ArrayList<Field>();
				if (triggerEvent instanceof OnSelectEvent) {
					for (ViewElement child : triggerElement.getChildElements()) {
						if (child instanceof Field) {
							fieldList.add((Field) child);
						}
					}
					if (!fieldList.isEmpty()) {
						ExpForFlow temp = new ExpForFlow(flow);
						temp.canSkip = false;
						StepState.expsForFlow.put(flow, temp);
						inputFlowMap.put(flow, fieldList);
					}
				} else if (triggerEvent instanceof OnSubmitEvent) {
					if (triggerElement instanceof FormComponent || triggerElement instanceof ProgressBar) {
						for (ViewElement child : triggerElement.getChildElements()) {
							if (child instanceof Field) {
								fieldList.add((Field) child);
							}
						}
					}
					if (fieldList.isEmpty()) {
						// 在触发元素所在的直接容器中查找FormComponent
						ViewContainer directContainer = triggerElement.getDirectParentContainer();
						for (ViewElement containerChild : directContainer.getChildElements()) {
							if (containerChild instanceof FormComponent) {
								for (ViewElement child : containerChild.getChildElements()) {
									if (child instanceof Field) {
										fieldList.add((Field) child);
									}
								}
							}
						}
					}
					if (!fieldList.isEmpty()) {
						inputFlowMap.put(flow, fieldList);
						ExpForFlow temp = new ExpForFlow(flow);
						temp.canSkip = false;
						StepState.expsForFlow.put(flow, temp);
					}
				} else if (triggerEvent instanceof OnInputEvent) {
					if (triggerElement instanceof FormComponent || triggerElement instanceof ProgressBar) {
						for (ViewElement child : triggerElement.getChildElements()) {
							if (child instanceof Field) {
								fieldList.add((Field) child);
							}
						}
					}
					if (!fieldList.isEmpty()) {
						inputFlowMap.put(flow, fieldList);
						ExpForFlow temp = new ExpForFlow(flow);
						temp.canSkip = false;
						StepState.expsForFlow.put(flow, temp);
					}
				}
			}
		}

		// 这边的逻辑含义：如果是不可选择类型的处理，而且不是在动态组件上的，那么这里要标记一下，放到需要Z3的组里
		for (ViewElement e : elementList) {
			if (e instanceof Field && !(e instanceof IFMLSlot)
					&& ((Field) e).getAvailableChoice() == null) {
				if (e instanceof ProcessField) {
					// 禁止其需要Z3求解
					((Field) e).setNeedZ3(false);
				} else {
					// 默认全部放到Z3求解中
					((Field) e).setNeedZ3(true);
				}
			 }
		}

		return inputFlowMap;
	}

	public static int getMaxCircleNum() {
		return maxCircleNum;
	}

	public static void setMaxCircleNum(int maxCircleNum) {
		CaseGenerator.maxCircleNum = maxCircleNum;
	}

	/*
	 * ************** IFMLThread Inner Class ****************
	 */

	/**
	 * 对于一个线程而言需要： 1. 当前开始的DefaultNavigationFlow可以很小确定 2.
	 * 其他的所有的信息，停靠的元素，满足的参数条件，已经遍历的Navigation_flow(这个有一点重复，主要是stepcarry想存到后面)
	 */
	class IFMLThread implements Runnable {
		private NavigationFlow nextFlow = null;
		private List<NavigationFlow> stepList = null;
		private List<StepCarrier> carrierList = null;

		private Stack<NavigationFlow> flowStack = null;
		// 存储历史的状态list简化一下判断
		private Stack<String> XORStateStack = null;
		// 存储父模块的栈结构，因为我们默认将topModule的设定为null，因此第一步就是最底下的模块
		private Stack<Module> moduleStack = null;
		// 父模块在一个模块下（不再下级模块下），只需要记录当前的模块即可
		private Module inModule = null;

		private Stack<Integer> testStack = new Stack<Integer>();

		public IFMLThread(NavigationFlow nextFlow, List<NavigationFlow> stepList, List<StepCarrier> carrierList) {
			// activeNum is raised when the runnable is built, not when it starts. Tasks still
			// waiting in the queue therefore count toward ACTIVETHREADNUM.
			threadNumlock.writeLock().lock();
			activeNum += 1;
			threadNumlock.writeLock().unlock();

			this.nextFlow = nextFlow;
			this.stepList = stepList;
			this.carrierList = carrierList;

			this.flowStack = new Stack<NavigationFlow>();
			this.XORStateStack = new Stack<String>();
			this.XORStateStack.push(initCarrierState.getXORstateStr());
			this.moduleStack = new Stack<Module>();
			// 设定一开始的inModule的状态
			this.moduleStack.push(null);

			testStack.push(375);
			testStack.push(29);
			testStack.push(420);
			testStack.push(374);
			testStack.push(29);
		}

		public void run() {
			// 在启动线程的那一刻，我会对它进行重命名
			String name = setThreadName();
			// 设定线程的名字
			Thread.currentThread().setName(name);
			System.out.println("线程：" + name + "已经开始");
			// 初始状态下，stepList和carrierList都应该是一个空列表。
			getCandidateFlowZ3(initCarrierState, nextFlow, stepList, carrierList);

			// 线程运行完毕后应该有个提示
			@SuppressWarnings("deprecation")
			Date now = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");// 可以方便地修改日期格式
			String hehe = dateFormat.format(now);
			System.out.println(name + "号线程的完成时间为:" + hehe);

			// 线程完了之后，我需要减一
			threadNumlock.writeLock().lock();
			activeNum -= 1;
			threadNumlock.writeLock().unlock();
		}

		private void getCandidateFlowZ3(StepState nowState, NavigationFlow nextFlow, List<NavigationFlow> stepList,
				List<StepCarrier> carrierList) {
			/***** 检测是否超出路径范围 *****/
			List<NavigationFlow> newTempList = new ArrayList<NavigationFlow>(stepList);
			newTempList.add(nextFlow);
			// 尝试这个转移对是否需要将对应的Action也养进去
			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			if (extraFlow != null) {
				newTempList.add(extraFlow);
			}
			// The length limit counts the paired Action flow as well, so a step with an Action
			// pair uses two of the LongestStepNum slots.
			if (newTempList.size() > LongestStepNum) {
				return;
			}

			/****** 检测是否存在各级父模块的相应关系的正确性 *****/
			if (nextFlow.isInoutModule() && inModule != null && inModule != nextFlow.getToModule()) {
				return;
			}

			/**** 第一步，先验证给定StepList的状态和用给定的StepNow（这边包括只更改页面但是未执行的载体信息）****/
			StateResult result = checkCarrierListZ3(nowState, nextFlow, newTempList, carrierList);
			if (!result.isOK) {
				return;
			}
			// 对于给定的这次成功的路径，我们进行下一步的CarryState的获取
			StepState newState = result.newState;
			List<StepCarrier> newCarrierList = result.newCarriers;

			/*
			 * 第二步，更新模块的进入和结束情况
			 */
			if (nextFlow.isInoutModule()) {
				// The first boundary flow enters a module and the second one, naming the same
				// module, leaves it. This toggle is reversed after the children are explored, so
				// sibling branches see the earlier value.
				if (inModule == null) {
					inModule = nextFlow.getToModule();
				} else {
					if (nextFlow.getToModule() != inModule) {
						return;
					} else {
						inModule = null;
					}
				}
			}
			/*
			 * 第三步，获取下一步可执行的转移对列表
			 */
			List<NavigationFlow> nextFlowList = null;
			// Flows whose target is a NullElement are back or finish steps. If such a flow is not
			// in backFlowList, nextFlowList stays null and the loop below would fail on it.
			if (nextFlow.getTargetElement() instanceof NullElement) {
				// 目前默认所有的结束阶段获取下一阶段的时候都需要通过上一阶段找
				// 当还有上一阶段时，根据上级目标和原始槽点去决定
				if (backFlowList.contains(nextFlow)) {
					// 这边用起始目标来获取第一个结束点也是存在问题的，当前实现是一个页面只有唯一的结束点
					ViewContainer backContainer = flowFromContainerList.get(nextFlow);
					// 默认没有的话，找到符合要求的最上的上一级
					// 默认超出现有stepList的尺寸，表示一直向上回退，找到了出发点都符合导致需要回到初始状态
					boolean hasReturn = false;

					// Walks back through the visited flows, newest first, looking for the most
					// recent container that is different from the one the back flow leaves. That
					// container's recorded XOR state is then restored. XORStateStack holds one
					// more entry than flowStack (the initial state), so index i+1 is the state
					// reached after flowStack[i].
					for (int i = flowStack.size() - 1; i >= 0; i--) {
						NavigationFlow tempFlow = flowStack.get(i);

						// 首先判断，这一个父路径是否也是backFlow，如果是的话，直接以这个父路径一样的容器为初始容器标志重新找。
						if (backFlowList.contains(tempFlow)) {
							// 也会有特殊情况，比如按钮一个对话窗口，然后关闭，后面又是按钮一个对话窗口的例子
							// 那么这个时候对应的这个对话窗在按钮点击之后是发生了变化的，这种时候需要计入
							backContainer = flowFromContainerList.get(tempFlow);
							continue;
						}
						ViewContainer originContainer = flowToContainerList.get(tempFlow);

						// 遇到window全都排除
						if (originContainer.isWindow()) {
							continue;
						}

						// 第一种情况，出发点不一样
						// 第二种情况，出发点一样，但是是个自循环，循环回来之后化为XOR状态不同点
						boolean canReturn = false;
						if (backContainer != originContainer) {
							canReturn = true;
						} else {
							// At index 0 there is no earlier state to compare with, so a
							// same-container entry at the bottom of the stack can never be
							// returned to.
							if (i != 0) {
								String preXORStr = XORStateStack.get(i);
								String nowXORStr = XORStateStack.get(i + 1);
								if (!preXORStr.equals(nowXORStr)) {
									canReturn = true;
								}
							}
						}

						if (canReturn) {
							hasReturn = true;
							String XORStr = XORStateStack.get(i + 1);
							// 上母级
							newState.setXORstateStr(XORStr);
							XORStateStack.push(XORStr);
							inModule = moduleStack.get(i + 1);
							moduleStack.push(inModule);
							// 添加走过的路径
							flowStack.push(nextFlow);

							nextFlowList = new ArrayList<NavigationFlow>(
									nextFlowStaticList.get(XORStr).get(flowStack.get(i)));
							break;
						}
					}
					// 如果没能找到的话，表明需要重新回到初始点，用初始路径去寻找
					if (!hasReturn) {
						inModule = moduleStack.get(0);
						XORStateStack.push(XORStateStack.get(0));
						moduleStack.push(inModule);
						// 添加走过的路径
						flowStack.push(nextFlow);

						nextFlowList = new ArrayList<NavigationFlow>(firstNavigationFlowList);
					}
				}
			} else {
				moduleStack.push(inModule);
				// 添加走过的路径
				flowStack.push(nextFlow);

				// 由于需要当前事件在当前状态时转移后导致的状态改变情况无法达到之前的转移对覆盖情况，无法计入静态的列表的获取中
				// 直接获得下一级的状态即可
				newState.setXORstateStr(visiableChangeList.get(newState.getXORstateStr()).get(nextFlow));
				XORStateStack.push(newState.getXORstateStr());
				Map<NavigationFlow, List<NavigationFlow>> temp = nextFlowStaticList.get(newState.getXORstateStr());
				nextFlowList = new ArrayList<NavigationFlow>(temp.get(nextFlow));
			}

			// 启动新线程的条件：剩余路径长度足够且并行线程数未满
			boolean shouldAdd = false;
			// New threads are only handed off when more than 6 steps remain. With the default
			// LongestStepNum of 10, that means at most 3 entries can already be on flowStack.
			if (LongestStepNum - flowStack.size() > 6) {
				shouldAdd = true;
			}

			threadNumlock.readLock().lock();
			int nowNum = activeNum;
			threadNumlock.readLock().unlock();

			for (int i = 0; i < nextFlowList.size(); i++) {
				// 判断需不需要启动新的线程
				if (shouldAdd && nowNum < ACTIVETHREADNUM) {
					IFMLThreadForAuto thread = new IFMLThreadForAuto(nextFlowList.get(i), (StepState) newState.clone(),
							(Stack<NavigationFlow>) flowStack.clone(), (Stack<String>) XORStateStack.clone(),
							(Stack<Module>) moduleStack.clone(), inModule,
							new ArrayList<NavigationFlow>(newTempList), new ArrayList<StepCarrier>(newCarrierList));
					addThreadlock.lock();
					futures.add(executor.submit(thread));
					addThreadlock.unlock();
				}

				else {
					getCandidateFlowZ3(newState, nextFlowList.get(i), newTempList, newCarrierList);
				}
			}

			if (nextFlow.isInoutModule()) {
				if (inModule != null) {
					inModule = null;
				} else {
					inModule = nextFlow.getToModule();
				}
			}

			// These pops undo the single push made on each branch above. That keeps flowStack,
			// moduleStack and XORStateStack the same depth for the caller.
			moduleStack.pop();
			flowStack.pop();
			XORStateStack.pop();
		}

		private StateResult checkCarrierListZ3(StepState preState, NavigationFlow nextFlow,
				List<NavigationFlow> stepList, List<StepCarrier> carrierList) {
			// 首先判断用conver规划化的情况
			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			String key = nextFlow.getInterId() + "";
			boolean isOK = false;
			// With coverLength 1 the key is the single flow ID. Otherwise IDs of earlier steps are
			// prepended, skipping ActionEvent flows, until coverLength IDs are joined. Because of
			// the paired Action flow, the step before nextFlow sits one slot further back.
			// Example: coverLength 2, steps [5, 9] with no Action pair gives lengthNum 0 and key
			// "5 9".
			int lengthNum = 0;
			if (extraFlow != null) {
				lengthNum = stepList.size() - 3;
			} else {
				lengthNum = stepList.size() - 2;
			}
			int CoverNum = 1;
			if (coverLength != 1) {
				// If the path holds fewer than coverLength non-ActionEvent flows, isOK stays false
				// and the step is replayed without being recorded.
				for (; lengthNum >= 0; lengthNum--) {
					NavigationFlow tempFlow = stepList.get(lengthNum);
					if (stepList.get(lengthNum).getTriggerElement() instanceof ActionEvent)
						continue;
					if (CoverNum >= coverLength) {
						isOK = true;
						break;
					}
					key = tempFlow.getInterId() + " " + key;
					CoverNum++;
				}
			} else {
				isOK = true;
			}

			boolean updateResult = true;
			StepState newState = null;
			List<StepCarrier> newCarrierList = null;
			// Keeps cloning and replaying the step until updateCoverMap accepts it. Each retry
			// starts from preState again, so a rejected attempt leaves no trace. A failed replay
			// returns at once without updating coverage.
			do {
				// 新建一份起始StepState与一些其他信息
				newState = (StepState) preState.clone();
				newCarrierList = new ArrayList<StepCarrier>(carrierList);
				StepStateActResult actResult = newState.actNavigationFLowsWithZ3(nextFlow, stepList, newCarrierList);
				if (!actResult.isOK) {
					return new StateResult(false, null, null);
				} else {
					num += 1;
					if (isOK) {
						updateResult = updateCoverMap(key, actResult);
					}
				}
			} while (updateResult == false);

			return new StateResult(true, newState, newCarrierList);
		}
	}

	/**
	 * Worker thread that continues a subtree from cloned state and stacks taken from its parent.
	 * It never touches the parent's stacks.
	 */
	class IFMLThreadForAuto implements Runnable {
		private NavigationFlow nextFlow = null;
		private List<NavigationFlow> stepList = null;
		private List<StepCarrier> carrierList = null;

		private Stack<NavigationFlow> flowStack = null;
		// 存储历史的状态list简化一下判断
		private Stack<String> XORStateStack = null;
		// 存储父模块的栈结构，因为我们默认将topModule的设定为null，因此第一步就是最底下的模块
		private Stack<Module> moduleStack = null;
		// 父模块在一个模块下（不再下级模块下），只需要记录当前的模块即可
		private Module inModule = null;

		private Stack<Integer> testStack = new Stack<Integer>();

		private StepState startStepState = null;

		public IFMLThreadForAuto(NavigationFlow nextFlow, StepState startStepState, Stack<NavigationFlow> flowStack,
				Stack<String> XORStateStack, Stack<Module> moduleStack, Module inModule, List<NavigationFlow> stepList,
				List<StepCarrier> carrierList) {

			threadNumlock.writeLock().lock();
			activeNum += 1;
			threadNumlock.writeLock().unlock();

			this.nextFlow = nextFlow;
			this.stepList = stepList;
			this.carrierList = carrierList;

			this.startStepState = startStepState;

			this.flowStack = flowStack;
			this.XORStateStack = XORStateStack;
			this.moduleStack = moduleStack;
			this.inModule = inModule;
		}

		public void run() {
			// 在启动线程的那一刻，我会对它进行重命名
			String name = setThreadName();
			// 设定线程的名字
			Thread.currentThread().setName(name);
			System.out.println("线程:" + name + ":已经开始");
			getCandidateFlowZ3(startStepState, nextFlow, stepList, carrierList);

			// 线程运行完毕后应该有个提示
			@SuppressWarnings("deprecation")
			Date now = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");// 可以方便地修改日期格式
			String hehe = dateFormat.format(now);
			System.out.println(name + "号线程的完成时间为:" + hehe);

			// 线程完了之后，我需要减一
			threadNumlock.writeLock().lock();
			activeNum -= 1;
			threadNumlock.writeLock().unlock();
		}

		private void getCandidateFlowZ3(StepState nowState, NavigationFlow nextFlow, List<NavigationFlow> stepList,
				List<StepCarrier> carrierList) {
			// 检测是否超出路径范围

			List<NavigationFlow> newTempList = new ArrayList<NavigationFlow>(stepList);
			newTempList.add(nextFlow);
			// 尝试这个转移对是否需要将对应的Action也养进去
			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			if (extraFlow != null) {
				newTempList.add(extraFlow);
			}
			if (newTempList.size() > LongestStepNum) {
				return;
			}

			/*** 检测是否存在各级父模块的相应关系的正确性 *** */
			if (nextFlow.isInoutModule() && inModule != null && inModule != nextFlow.getToModule()) {
				return;
			}
			/**** 第一步，先验证给定StepList的状态和用给定的StepNow ****/
			StateResult result = checkCarrierListZ3(nowState, nextFlow, newTempList, carrierList);
			if (!result.isOK) {
				return;
			}
			// 对于给定的这次成功的路径，我们进行下一步的CarryState的获取
			StepState newState = result.newState;
			List<StepCarrier> newCarrierList = result.newCarriers;

			/*
			 * 第二步，更新模块的进入和结束情况
			 */
			if (nextFlow.isInoutModule()) {
				if (inModule == null) {
					inModule = nextFlow.getToModule();
				} else {
					if (nextFlow.getToModule() != inModule) {
						return;
					} else {
						inModule = null;
					}
				}
			}
			/*
			 * 第三步，获取下一步可执行的转移对列表
			 */
			List<NavigationFlow> nextFlowList = null;
			if (nextFlow.getTargetElement() instanceof NullElement) {
				// 目前默认所有的结束阶段获取下一阶段的时候都需要通过上一阶段找
				// 当还有上一阶段时，根据上级目标和原始槽点去决定
				if (backFlowList.contains(nextFlow)) {
					// 这边用起始目标来获取第一个结束点也是存在问题的，当前实现是一个页面只有唯一的结束点
					ViewContainer backContainer = flowFromContainerList.get(nextFlow);
					// 默认没有的话，找到符合要求的最上的上一级
					// 默认超出现有stepList的尺寸，表示一直向上回退，找到了出发点都符合导致需要回到初始状态
					boolean hasReturn = false;

					// Same back-navigation search as in IFMLThread, except that an earlier back
					// flow is simply skipped here; it does not move the reference container.
					for (int i = flowStack.size() - 1; i >= 0; i--) {
						NavigationFlow tempFlow = flowStack.get(i);

						// 首先判断，这一个父路径是否也是backFlow，如果是的话跳过
						if (backFlowList.contains(tempFlow)) {
							continue;
						}
						ViewContainer originContainer = flowToContainerList.get(tempFlow);

						// 遇到window全都排除
						if (originContainer.isWindow()) {
							continue;
						}

						// 第一种情况，出发点不一样
						// 第二种情况，出发点一样，但是是个自循环，循环回来之后化为XOR状态不同点
						boolean canReturn = false;
						if (backContainer != originContainer) {
							canReturn = true;
						} else {
							if (i != 0) {
								String preXORStr = XORStateStack.get(i);
								String nowXORStr = XORStateStack.get(i + 1);
								if (!preXORStr.equals(nowXORStr)) {
									canReturn = true;
								}
							}
						}

						if (canReturn) {
							hasReturn = true;
							String XORStr = XORStateStack.get(i + 1);
							// 上母级
							newState.setXORstateStr(XORStr);
							XORStateStack.push(XORStr);
							inModule = moduleStack.get(i + 1);
							moduleStack.push(inModule);
							// 添加走过的路径
							flowStack.push(nextFlow);

							nextFlowList = new ArrayList<NavigationFlow>(
									nextFlowStaticList.get(XORStr).get(flowStack.get(i)));
							break;
						}
					}
					// 如果没能找到的话，表明需要重新回到初始点，用初始路径去寻找
					if (!hasReturn) {
						inModule = moduleStack.get(0);
						XORStateStack.push(XORStateStack.get(0));
						moduleStack.push(inModule);
						// 添加走过的路径
						flowStack.push(nextFlow);

						nextFlowList = new ArrayList<NavigationFlow>(firstNavigationFlowList);
					}
				}
			} else {
				moduleStack.push(inModule);
				// 添加走过的路径
				flowStack.push(nextFlow);

				// 由于需要当前事件在当前状态时转移后导致的状态改变情况无法达到之前的转移对覆盖情况，无法计入静态的列表的获取中
				// 直接获得下一级的状态即可
				newState.setXORstateStr(visiableChangeList.get(newState.getXORstateStr()).get(nextFlow));
				XORStateStack.push(newState.getXORstateStr());
				Map<NavigationFlow, List<NavigationFlow>> temp = nextFlowStaticList.get(newState.getXORstateStr());
				nextFlowList = new ArrayList<NavigationFlow>(temp.get(nextFlow));
			}

			// 启动新线程的条件：剩余路径长度足够且并行线程数未满
			boolean shouldAdd = false;
			// Same hand-off rule as IFMLThread: only when more than 6 steps are left and the
			// active count read below is under the limit.
			if (LongestStepNum - flowStack.size() > 6) {
				shouldAdd = true;
			}

			threadNumlock.readLock().lock();
			int nowNum = activeNum;
			threadNumlock.readLock().unlock();

			for (int i = 0; i < nextFlowList.size(); i++) {
				// 判断需不需要启动新的线程
				if (shouldAdd && nowNum < ACTIVETHREADNUM) {
					IFMLThreadForAuto thread = new IFMLThreadForAuto(nextFlowList.get(i), (StepState) newState.clone(),
							(Stack<NavigationFlow>) flowStack.clone(), (Stack<String>) XORStateStack.clone(),
							(Stack<Module>) moduleStack.clone(), inModule,
							new ArrayList<NavigationFlow>(newTempList), new ArrayList<StepCarrier>(newCarrierList));
					addThreadlock.lock();
					futures.add(executor.submit(thread));
					addThreadlock.unlock();
				}

				else {
					getCandidateFlowZ3(newState, nextFlowList.get(i), newTempList, newCarrierList);
				}
			}

			if (nextFlow.isInoutModule()) {
				if (inModule != null) {
					inModule = null;
				} else {
					inModule = nextFlow.getToModule();
				}
			}

			moduleStack.pop();
			flowStack.pop();
			XORStateStack.pop();
		}

		private StateResult checkCarrierListZ3(StepState preState, NavigationFlow nextFlow,
				List<NavigationFlow> stepList, List<StepCarrier> carrierList) {
			// 首先判断用conver规划化的情况
			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			String key = nextFlow.getInterId() + "";
			boolean isOK = false;
			int lengthNum = 0;
			if (extraFlow != null) {
				lengthNum = stepList.size() - 3;
			} else {
				lengthNum = stepList.size() - 2;
			}
			int CoverNum = 1;
			if (coverLength != 1) {
				for (; lengthNum >= 0; lengthNum--) {
					NavigationFlow tempFlow = stepList.get(lengthNum);
					if (stepList.get(lengthNum).getTriggerElement() instanceof ActionEvent)
						continue;
					if (CoverNum >= coverLength) {
						isOK = true;
						break;
					}
					key = tempFlow.getInterId() + " " + key;
					CoverNum++;
				}
			} else {
				isOK = true;
			}

			boolean updateResult = true;
			StepState newState = null;
			List<StepCarrier> newCarrierList = null;
			do {
				// 新建一份起始StepState与一些其他信息
				newState = (StepState) preState.clone();
				newCarrierList = new ArrayList<StepCarrier>(carrierList);
				StepStateActResult actResult = newState.actNavigationFLowsWithZ3(nextFlow, stepList, newCarrierList);
				if (!actResult.isOK) {
					return new StateResult(false, null, null);
				} else {
					num += 1;
					if (isOK) {
						updateResult = updateCoverMap(key, actResult);
					}
				}
			} while (updateResult == false);

			return new StateResult(true, newState, newCarrierList);
		}
	}

	/**
	 * Records a path only if it was computed against the current global version. A stale version
	 * returns false, and the caller then recomputes the same step from a fresh clone of the
	 * previous state. Whenever a new key is recorded the version is bumped, so every other path
	 * still in flight becomes stale and has to retry.
	 */
	private synchronized boolean updateCoverMap(String key, StepStateActResult result) {
		int overallVersion = StepState.getOverallVersion();
		// 先判断这一条路径计算使用的全局版本号是否等于当前的值
		if (overallVersion != result.version) {
			// 表示这条路径已经没用了
			return false;
		}
		List<StepCarrier> stepList = result.carriers;

		// A key seen before still returns true. The path stays valid for exploration but adds no
		// new test case, so each key keeps only the first path that covered it.
		if (!coverMap.containsKey(key)) {
			// 意味着未覆盖过，标记为已覆盖
			coverMap.put(key, 1);
			Map<IFMLParameter, String> initStateParamList = StepState.getInitParamField();

			// 记录下这个测试案例
			TestCaseCarrier nowCase = new TestCaseCarrier();
			nowCase.carriers = stepList;
			nowCase.startParamState = new HashMap<IFMLParameter, String>();
			// 将需要继承的参数值写回初始参数列表
			for (Entry<IFMLParameter, String> entry : result.finalStateParamList.entrySet()) {
				if (!entry.getKey().isShouldInherit()) {
					continue;
				}
				// Parameters marked as inherited overwrite the shared initial parameter map. Later
				// paths therefore start from the values this newly recorded case ended with.
				initStateParamList.put(entry.getKey(), entry.getValue());

			}
			// Keys get the suffix "_1". Both the uncovered-flow report and the pair filter in
			// generateCases depend on this exact suffix.
			caseList.put(key + "_1", nowCase);

			// The version is read again here rather than reusing the value checked above; the
			// method is synchronized, so nothing else changes it in between.
			overallVersion = StepState.getOverallVersion();
			overallVersion += 1;
			StepState.setOverallVersion(overallVersion);
			System.out.println(key + "——此时coverMap数量为：" + coverMap.size() + "——此时的线程名为："
					+ Thread.currentThread().getName());

			this.genaction.updateResult("总事件覆盖进度: " + caseList.size() + "/" + testEdgeNum);

			String tempPath = "";
			for (StepCarrier carrier : stepList) {
				NavigationFlow temp = carrier.getNavigaTionFlow();
				if (temp.getTriggerElement() instanceof Event) {
					tempPath += temp.getInterId() + " ";
					System.out.println("id为: " + temp.getInterId() + "    trigger为："
							+ ((Event) temp.getTriggerElement()).getTriggerElement().getName() + "    " + "targetΪ:"
							+ temp.getTargetElement().getName());
				}
			}
			this.genaction.addLog("此时覆盖事件ID为" + key + ", 其执行路径为" + tempPath);

			return true;
		}

		return true;
	}

	/**
	 * 生成每个系统事件的可触发元素列表
	 */
	private Map<SystemEvent, List<ViewElement>> initSystenEventMap(
			Map<SystemEvent, List<NavigationFlow>> systemEvents) {
		systemEventMap = new HashMap<SystemEvent, List<ViewElement>>();
		for (Entry<SystemEvent, List<NavigationFlow>> entry : systemEvents.entrySet()) {
			List<NavigationFlow> flows = entry.getValue();
			List<ViewElement> targetElements = new ArrayList<ViewElement>();
			for (NavigationFlow flow : flows) {
				ViewElement target = flow.getTargetElement();
				if (target instanceof Action) {
					boolean hasFind = false;
					List<ViewElement> children = target.getChildElements();
					if (null != children) {
						for (ViewElement child : children) {
							if (child instanceof ActionEvent) {
								for (NavigationFlow actionFlow : navigationFlowList) {
									if (actionFlow.getTriggerElement() == child) {
										hasFind = true;
										targetElements.add(actionFlow.getTargetElement());
										break;
									}
								}
							}
						}
					}
					if (!hasFind) {
						targetElements.add(null);
					}
				} else {
					targetElements.add(target);
				}
			}
			systemEventMap.put(entry.getKey(), targetElements);
		}

		return systemEventMap;
	}

	/**
	 * 获取容器根据现有容器次级可触发容器状态
	 */
	private Map<String, Map<NavigationFlow, List<NavigationFlow>>> initVisiableFlowList() {
		nextFlowStaticList = new HashMap<String, Map<NavigationFlow, List<NavigationFlow>>>();
		visiableChangeList = new HashMap<String, Map<NavigationFlow, String>>();
		flowToContainerList = new HashMap<NavigationFlow, ViewContainer>();
		flowFromContainerList = new HashMap<NavigationFlow, ViewContainer>();
		XORContainerList = new LinkedHashMap<ViewContainer, List<ViewContainer>>();

		ViewElement element = null;
		ViewElement parentElement = null;
		// 首先获取所有Flow目标的最外层容器
		// 此处需要将flow的目标如果是action的时候，将结束的容器在得到
		for (NavigationFlow flow : navigationFlowList) {
			// 用来获取最外层的容器
			ViewContainer maxContainer = null;
			// 用来往上爬
			ViewElement target = flow.getTargetElement();
			if (target == null) {
				if (backFlowList.contains(flow)) {
					continue;
				}
			}
			// A flow into an Action is treated as ending where the Action's ActionEvent flow ends,
			// matched here through getParentElement.
			if (target instanceof Action) {
				for (NavigationFlow innerflow : navigationFlowList) {
					ViewElement inner = innerflow.getTriggerElement();
					if (inner != null && inner instanceof ActionEvent) {
						inner = (inner.getParentElement());
						if (inner == target) {
							// 此时，针对child的情况又找到了一个新的可以触发的action事件，根据这个action事件找到它触发的下一个事件
							target = innerflow.getTargetElement();
							break;
						}
					}
				}
			} else {
				// 对于非Action信号而言，如果是ActionEvent和PortDefinition信号
				ViewElement trigger = flow.getTriggerElement();
				if (trigger instanceof ActionEvent || trigger instanceof PortDefinition
						|| target instanceof PortDefinition) {
					continue;
				}
			}
			// Climbs to the root, keeping the last ViewContainer seen, which is the outermost one.
			while (target != null) {
				if (target instanceof ViewContainer) {
					maxContainer = (ViewContainer) target;
				}
				target = target.getParentElement();
			}
			flowToContainerList.put(flow, maxContainer);
		}

		// 将出事件的最外层容器给找到
		for (NavigationFlow flow : navigationFlowList) {
			ViewContainer maxContainer = null;
			ViewElement target = flow.getTriggerElement();
			while (target != null) {
				if (target instanceof ViewContainer) {
					maxContainer = (ViewContainer) target;
				}
				target = target.getParentElement();
			}
			flowFromContainerList.put(flow, maxContainer);
		}

		// 首先获取每个XOR容器下的若干个子容器
		for (int i = 0; i < elementList.size(); i++) {
			element = elementList.get(i);
			parentElement = element.getParentElement();
			if (element instanceof ViewContainer && !((ViewContainer) element).isLandMark() && parentElement != null
					&& parentElement instanceof ViewContainer && ((ViewContainer) parentElement).isXOR()) {
				List<ViewContainer> lists = XORContainerList.get((ViewContainer) parentElement);
				if (lists == null) {
					lists = new ArrayList<ViewContainer>();
				}
				lists.add((ViewContainer) element);
				XORContainerList.put((ViewContainer) parentElement, lists);
			}
		}
		// 以下我们获取所有的XORState下能组合出的XOR的状态和执行前后的转换。
		// 其中XORContainerList为所有可能的状态的nxm的结构
		List<ViewContainer> list1 = new ArrayList<ViewContainer>();// 作为复合映射的父点的结构
		List<List<ViewContainer>> list2 = new ArrayList<List<ViewContainer>>();// 所有复合映射的子结构
		for (Entry<ViewContainer, List<ViewContainer>> entry : XORContainerList.entrySet()) {
			list1.add(entry.getKey());
			list2.add(entry.getValue());
		}
		int index = 0;// 表明要处理第几个父点以获取子结构
		// TreeMap按照Key自动排序，用Key来存储XORContainer父亲的InterID使映射是有序的
		TreeMap<Integer, ViewContainer> XORState = new TreeMap<Integer, ViewContainer>();
		// 通过递归来获取不同组合下的位置变化
		loopXORContainers(list1, list2, index, XORState);

		return nextFlowStaticList;
	}

	/**
	 * Builds the cartesian product of XOR parents and their children. Example: two XOR parents
	 * with 2 and 3 children give 6 state keys, each made of child IDs in parent-ID order and
	 * separated by spaces. With no XOR containers there is a single key "".
	 */
	private void loopXORContainers(List<ViewContainer> list1, List<List<ViewContainer>> list2, int index,
			TreeMap<Integer, ViewContainer> XORState) {
		if (index < list1.size()) {
			// 还未递归寻找完成，需要填充Map，先进入下一层
			for (int i = 0; i < list2.get(index).size(); i++) {
				XORState.put(list1.get(index).getInterId(), list2.get(index).get(i));
				loopXORContainers(list1, list2, index + 1, XORState);
			}
		} else if (index == list1.size()) {
			// 已经有了一个新的映射的表出现
			// 先根据上述Map获得一个Key。
			String key = "";
			for (Entry<Integer, ViewContainer> entry : XORState.entrySet()) {
				key += entry.getValue().getInterId() + " ";
			}

			// 获取本状态下新的列表的静态分析数据，也就是每个flow能走到的下一步的列表
			Map<NavigationFlow, List<NavigationFlow>> nowList1 = new HashMap<NavigationFlow, List<NavigationFlow>>();
			// 获取本状态下每一步getCandidateFlow后的可能出现的状态的转换，于上方形成一一对应
			Map<NavigationFlow, String> nowList2 = new HashMap<NavigationFlow, String>();

			for (NavigationFlow flow : navigationFlowList) {
				List<NavigationFlow> possibleFlows = new ArrayList<NavigationFlow>();
				ViewContainer maxContainer = flowToContainerList.get(flow);

				// 没有目标容器的事件（如PortDefinition相关的）直接跳过
				if (maxContainer == null) {
					continue;
				}

				getVisiableNavigationFlow(possibleFlows, XORState, maxContainer);
				nowList1.put(flow, possibleFlows);

				// 接下来先进行单次转换，将里面的新的进入的XOR状态的最小化求解
				TreeMap<Integer, ViewContainer> newState = new TreeMap<Integer, ViewContainer>(XORState);
				ViewElement element = flow.getTargetElement();
				if (element instanceof Action) {
					for (NavigationFlow innerflow : navigationFlowList) {
						ViewElement inner = innerflow.getTriggerElement();
						if (inner != null && inner instanceof ActionEvent) {
							inner = (((ActionEvent) inner).getTriggerElement());
							if (inner == element) {
								// 此时，针对child的情况又找到了一个新的可以触发的action事件，根据这个action事件找到它触发的下一个事件
								element = innerflow.getTargetElement();
								break;
							}
						}
					}
				}

				ViewElement parent = null;
				if (null != element) {
					// 表明是元素类型，立即对这个元素型类型的Container进行判断，看是否属于XOR容器，如果是，找到其默认子元素
					if (element instanceof ViewContainer && ((ViewContainer) element).isXOR()) {
						for (ViewElement e : element.getChildElements()) {
							if (e instanceof ViewContainer && ((ViewContainer) e).isDefault()) {
								// 已找到，就作为子容器默认选项
								newState.put(((ViewContainer) element).getInterId(), (ViewContainer) e);
								break;
							}
						}
					}
					parent = element.getParentElement();
					while (parent != null) {
						if (parent instanceof ViewContainer && ((ViewContainer) parent).isXOR()) {
							// 这个容器是XOR容器，需要标记一下状态，首先输入XOR的，并获取ID
							newState.put(((ViewContainer) parent).getInterId(), (ViewContainer) element);
						}
						element = parent;
						parent = element.getParentElement();
					}
				}

				// 状态获取，给各个状态求到一个过程状态转换结果的key
				String newkey = "";
				for (Entry<Integer, ViewContainer> entry : newState.entrySet()) {
					newkey += entry.getValue().getInterId() + " ";
				}

				nowList2.put(flow, newkey);
			}
			nextFlowStaticList.put(key, nowList1);
			visiableChangeList.put(key, nowList2);
		}

	}

	// 用以计算本XORState状态下可能触发的navigationFlow
	private void getVisiableNavigationFlow(List<NavigationFlow> flowList, Map<Integer, ViewContainer> XORstate,
			ViewContainer container) {
		List<ViewElement> children = container.getChildElements();
		if (children == null || children.isEmpty()) {
			return;
		}
		for (ViewElement child : children) {
			if (child instanceof ViewComponent) {
				// 查找以此组件为source的事件的目标元素
				for (NavigationFlow flow : navigationFlowList) {
					if (!(flow.getTriggerElement() instanceof ActionEvent)
							&& !(flow.getTargetElement() instanceof PortDefinition)) {
						if (flow.getTriggerElement() instanceof Event
								&& ((Event) flow.getTriggerElement()).getTriggerElement() == child) {
							flowList.add(flow);
						}
					}
				}
			} else if (child instanceof ViewContainer) {
				if (((ViewContainer) child).isLandMark()) {
					this.getVisiableNavigationFlow(flowList, XORstate, (ViewContainer) child);
				}
			} else if (child instanceof Event) {
				for (NavigationFlow flow : navigationFlowList) {
					if (flow.getTriggerElement() == child) {
						flowList.add(flow);
					}
				}
			}

		}
		if (container.isXOR()) {
			this.getVisiableNavigationFlow(flowList, XORstate, XORstate.get(container.getInterId()));
		}
	}

	/**
	 * 获取初始化的路径覆盖map
	 */
	private Map<String, Integer> getCoverMap(int coverLength) {
		coverRate = 0f;
		coverMap = new HashMap<String, Integer>();
		for (NavigationFlow flow : navigationFlowList) {
			if (!(flow.getTriggerElement() instanceof ActionEvent)
					&& !(flow.getTriggerElement() instanceof PortDefinition)
					&& !(flow.getTargetElement() instanceof PortDefinition)) {
				coverMap.put(flow.getInterId() + "", 1);
			}
		}
		// 这里因为coverlength为1，所以没有在这里面进行额外的转移对初始化
		return coverMap;
	}

	// ===========辅助函数=========
	// 获取唯一的线程名称
	private static synchronized String setThreadName() {
		threadNum += 1;
		return "IFMLThread--" + threadNum;
	}

	public static Map<NavigationFlow, List<Field>> getInputFlowMap() {
		return inputFlowMap;
	}
}
