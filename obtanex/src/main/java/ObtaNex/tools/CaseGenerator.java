/*
 * Builds GUI test cases from an IFML-style navigation model by a bounded depth-first search over
 * navigation flows. For each flow id, or each flow pair when coverLength is 2, it keeps the first
 * path whose parameters StepState.actNavigationFLowsWithZ3 can satisfy. generateCases first
 * derives static tables keyed by an XOR-state string, the space-separated ids of the child chosen
 * in every XOR container: which flows are visible after a flow, which XOR state it leads to,
 * action follow-up pairs, the initial StepState and the starting flows. A one-thread pool then
 * runs one IFMLThread per starting flow; each keeps flow, XOR-state and module stacks pushed and
 * popped in step, and may hand branches to IFMLThreadForAuto tasks with cloned stacks. Coverage
 * goes through the synchronized updateCoverMap, whose version check makes a stale result be
 * recomputed; afterwards uncovered items are printed and system events are spliced into the cases.
 */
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

/**
 * 
 * 用例生成的主题代码，使用线程池来进行处理
 *
 */
@SuppressWarnings("unused")
public class CaseGenerator {
	
	/**
	 * Receives progress and log text through addResult, updateResult and addLog; it is
	 * dereferenced without a null check in generateCases and updateCoverMap.
	 */
	private GenAction genaction = null;
	
	// fields;
	private List<ViewElement> elementList = null;
	/**
	 * Every flow of the model; nearly every table below is built by scanning this list, often in
	 * nested loops.
	 */
	private List<NavigationFlow> navigationFlowList = null;
	private List<DataFlow> dataFlowList = null;
	/**
	 * Passed only to the StepState built in initFirsts.
	 */
	private List<UmlElement> umlElementList = null;
	
	/**
	 * key是所有的系统事件，Value是与之关联的边
	 */
	private Map<SystemEvent,List<NavigationFlow>> systemEvents = null;
	
	/**
	 * key是所有的系统事件
	 * value是系统事件之后可能到达的界面
	 * 注意：此时在顺序上与上面的systemEvents已经对应了
	 */
	private Map<SystemEvent,List<ViewElement>> systemEventMap = null;
	
	/**
	 * Back flows; one of these whose target is a NullElement makes the search return to an earlier
	 * screen instead of following a target.
	 */
	private List<NavigationFlow> backFlowList = null;
	
    /**
     * Root of the view tree; when it is null, generateCases collects no starting containers.
     */
    private ViewElement interactionFlowModel = null;
    
    /**
     * 最大环数，默认为2
     */
    public static int maxCircleNum = 2;
    
    /**
     * 最多只能走10步
     */
    public static int LongestStepNum = 10;
    
    /**
     * 最大步数的一半
     */
    private static int midNum = LongestStepNum/2;
    
    /**
     * 子序列的长度，也即节点覆盖还是边对覆盖,1是节点覆盖，2是边对覆盖
     */
    private static int coverLength = 1; 
    
    /**
     * 所有可能的状态，用于初始化
     */
    private StepState initCarrierState = null;
    
    /**
     * 为了减少开销，不用每次生成一个片段都要新建一个对象，故采用多线程随机抽取法
     * 1.将启动跳转全部放入
     * 2.然后随机抽取第一条边的执行体（有可能不能够执行）
     * 3.进入下一个节点，找到该节点所有可能的操作
     * 4.获取一个操作，执行，返回对象StepCarrier的子类型，该对象存放了很多信息
     * 5.获取一条边，首先根据该边的参数生成用例，然后根据fromModule&&toModule判断是否超越模块，然后更新type参数
     * @FirstNavigationFlows
     */
    private Map<Integer,NavigationFlow> firstNavigationFlows = null;
    /**
     * Values of firstNavigationFlows in map iteration order; one task starts per entry, and a back
     * flow with nothing to return to restarts the search from this list.
     */
    private List<NavigationFlow> firstNavigationFlowList = null;
    
    /**
	 * coverMap记录总共的边
	 * key值是边的ID
	 * value随便填，无意义
	 * 意义是该边已经被覆盖了
	 */
	private Map<String,Integer> coverMap = null;

	/**
	 * Filled by getCoverMap with every flow id counted for coverage, while coverMap is then
	 * replaced by an empty map used for recording.
	 */
	private Map<String,Integer> allCoverMap = null;
	
	private float coverRate = 0;
	
	// 用于计数 总共遍历多少条路径了
	private static long num = 0;
	
	// 用于计数总共使用了多少次z3约束求解器
	public static long z3Num = 0;

	/**
	 * 1代表只能覆盖那个边一次，0代表超裤全部环(指的是不能出现端点的环)，超过1代表不能超裤倍数的环(指的是不能出现端点的环)
	 */
	private static int maxNumPerCover = 1;
	
	/**
	 * 存储的是navigationFlow的可见状态的改变
	 */
	private static Map<String,Map<NavigationFlow,String>> visiableChangeList = null;
	
	/**
	 * 同一个边内部的源头和终点，有些重复了
	 */
	private static Map<NavigationFlow,ViewContainer> flowToContainerList =null;
	/**
	 * Maps each flow to the outermost ViewContainer above its trigger; back-flow handling compares
	 * it with entries of flowToContainerList.
	 */
	private static Map<NavigationFlow,ViewContainer> flowFromContainerList =null;
	
	/**
	 * 注意：使用LinkedHashMap来保证有序
	 */

	private static Map<ViewContainer,List<ViewContainer>> XORContainerList =null;
	
	/**
	 * 传入一个 NavigationFlowList 然后记录哪些Flow是可见的
	 */
	private static Map<String,Map<NavigationFlow,List<NavigationFlow>>> nextFlowStaticList =null;
	/**
	 * key 是Action，对应那个ActionEvent的Flow
	 */
	private Map<NavigationFlow,NavigationFlow> ActionPair = null;
	
	private Map<NavigationFlow,List<NavigationFlow>> previousFlowStaticList =null;
	
	/**
	 * 用于填充的input框
	 */
	private static Map<NavigationFlow,List<Field>> inputFlowMap = null;

	/**
	 * 总共的测试用例集
	 */
	private Map<String,TestCaseCarrier> caseList = null;
	
	/**
	 * Built anew on each generateCases call; worker tasks also submit to it.
	 */
	private ThreadPoolExecutor executor = null;
	/**
	 * Every submitted task's future; worker tasks append to it while generateCases is still
	 * waiting on earlier entries, hence the synchronized list.
	 */
	private List<Future<?>> futures = null;
	// 记录线程的状态
	private static int threadNum = 0;
	
	// 统一调控保证同时只有一个进程进入操作
	public static ReentrantLock normalLock  = new ReentrantLock();

	private static long testNum = 0;//统计遍历次数
	
	/**
	 * Count of flows not triggered by an ActionEvent, used as the denominator of the printed
	 * coverage progress.
	 */
	private static int testEdgeNum = 0;//统计边的数量
	
	/**
	 * Count of distinct flow pairs found in nextFlowStaticList across all XOR states.
	 */
	private static int testEdgePairNum = 0;//统计边对的数量
	
	/**
	 * Held by a worker task around submitting a branch and adding its future, so the two happen as
	 * one step.
	 */
	private static ReentrantLock addThreadlock = new ReentrantLock(false);
	
	/**
	 * Guards activeNum: constructors and the end of run take the write lock, the hand-off check
	 * reads under the read lock.
	 */
	private static ReadWriteLock threadNumlock = new ReentrantReadWriteLock(false);
	
	/**
	 * Both the pool size and the activeNum limit below which a branch is handed to a new task.
	 */
	private static final int ACTIVETHREADNUM = 1;
	
	/**
	 * Counts tasks constructed and not yet finished: incremented in each task constructor and
	 * decremented at the end of run, so a task still waiting in the queue already counts.
	 */
	private static int activeNum = 0;

	/**
	 * 
	 * 构造函数
	 */
	public CaseGenerator(GenAction genaction,List<ViewElement> elementList,
			ViewElement interactionFlowModel,
			List<NavigationFlow> navigationFlowList,Map<SystemEvent,List<NavigationFlow>> systemEventMap,
			List<DataFlow> dataFlowList,List<UmlElement> umlElementList,List<NavigationFlow> backFlowList) {
		
		this.genaction = genaction;
		this.elementList = elementList;
		this.navigationFlowList = navigationFlowList;
		// The per-event flow map is stored as systemEvents; systemEventMap is derived from it at
		// the start of generateCases.
		this.systemEvents = systemEventMap;
		this.dataFlowList = dataFlowList;
		this.interactionFlowModel = interactionFlowModel;
		this.umlElementList = umlElementList;
		this.backFlowList = backFlowList;
	}
	
	/**
	 * 用例生成的主函数
	 */
	public Map<String, TestCaseCarrier> generateCases () {
		// The path and solver counters are static, so each run starts them again from zero.
		num = 0;
		z3Num = 0;
		
		// 第一步：init
		systemEventMap = initSystenEventMap(systemEvents);
		
		// 第二步
        nextFlowStaticList = initVisiableFlowList();
        
        // 初始化任务池
        if(interactionFlowModel != null) {
            // 处理第一层的path
        	List<ViewContainer> childContainer = interactionFlowModel.getDirectChildContainer();
        	// Containers directly under ModuleDefinition children join the root's own direct
        	// containers as starting containers.
        	for(ViewElement e:interactionFlowModel.getChildElements()){
        		if(e instanceof ModuleDefinition){
        			childContainer.addAll(e.getDirectChildContainer());
        		}
        	}
            // initFirsts reads XORContainerList, so it has to run after initVisiableFlowList; it
            // also builds initCarrierState and ActionPair, which every task uses.
            firstNavigationFlows = initFirsts(childContainer);
            
            firstNavigationFlowList = new ArrayList<NavigationFlow>();
            for (Map.Entry<Integer, NavigationFlow> entry : firstNavigationFlows.entrySet()) {
            	firstNavigationFlowList.add(entry.getValue());
            }
        }
        
		// Insertion-ordered, so cases come out in the order they were first recorded.
		caseList = new LinkedHashMap<String,TestCaseCarrier>();
		
		//后续你可以设置两总情况，coverlength=1、2
		for(NavigationFlow test:navigationFlowList) {
            ViewElement trigger = test.getTriggerElement();
            if(trigger instanceof Event) {
            	trigger = trigger.getParentElement();
            }
		}
		
		// Static, so reset before counting; ActionEvent-triggered flows are left out because they
		// only follow an Action.
		testEdgeNum=0;
		for(NavigationFlow test:navigationFlowList) {//算出边的数量
            if(!(test.getTriggerElement() instanceof ActionEvent)) {
            	testEdgeNum++;
            }
		}
		genaction.addResult("事件总数："+testEdgeNum);
		System.out.println("事件总数："+testEdgeNum);
		// Builds the map later returned by getInputFlowMap and marks which Fields get their values
		// from the solver.
		inputFlowMap = initInputFlowMap();

		StepState.initExpsForFlow(navigationFlowList);
		
		// 初始化allCoverMap - 节点/边对
		allCoverMap = getCoverMap(coverLength);
		
		// getCoverMap also filled coverMap, so it is replaced here by an empty map; allCoverMap
		// keeps the full set of counted ids.
		coverMap = new HashMap<String,Integer>();
		
		Set<String> pairNum= new HashSet<String>();
		// Each entry is 'fromId toId' for a flow and a flow visible after it, deduplicated over
		// all XOR states; this matches the key checkCarrierListZ3 builds when coverLength is 2.
		for(Map.Entry<String, Map<NavigationFlow, List<NavigationFlow>>> entry:nextFlowStaticList.entrySet()) {
            Map<NavigationFlow,List<NavigationFlow>> map = entry.getValue();
            for(Map.Entry<NavigationFlow, List<NavigationFlow>> innerentry:map.entrySet()) {//innerentry 目标边的id对应可能的边
    			for(NavigationFlow innerFlow:innerentry.getValue()) {
    				pairNum.add(innerentry.getKey().getInterId()+" "+innerFlow.getInterId());
    			}
    		}
		}
		testEdgePairNum=pairNum.size();
		System.out.println("边对总数: "+testEdgePairNum);
		genaction.addLog("总事件统计：");
		for(NavigationFlow flow:navigationFlowList) {
			System.out.print("边ID为："+flow.getInterId());
			// For an Event trigger the log shows its parent element, the element the event sits
			// on.
			ViewElement trigger = flow.getTriggerElement();
            if(trigger instanceof Event) {
            	trigger = trigger.getParentElement();
            }
			System.out.print("   trigger为："+trigger.getName());
			System.out.println("     target为："+flow.getTargetElement().getName());
			genaction.addLog("事件ID为："+flow.getInterId() + "   trigger为："+trigger.getName() 
					+ "     target为："+flow.getTargetElement().getName());
		}
		
		// 后续的多线程
		//线程池
		genaction.addResult("总事件覆盖进度: 0/"+testEdgeNum);
		
		// Core and maximum size are both ACTIVETHREADNUM, so tasks run one at a time in submission
		// order; the queue holds 30000 tasks, and the default policy throws
		// RejectedExecutionException when it is full.
		executor = new ThreadPoolExecutor(ACTIVETHREADNUM, ACTIVETHREADNUM, 5, TimeUnit.SECONDS, 
                new ArrayBlockingQueue<Runnable>(30000)); 
		futures = Collections.synchronizedList(new ArrayList<Future<?>>());
		
		// 为每条起始边提交一个线程
		for (NavigationFlow flow : firstNavigationFlowList) {
			// Each starting task gets empty path and carrier lists and begins from
			// initCarrierState.
			IFMLThread thread = new IFMLThread(flow,new ArrayList<NavigationFlow>(),new ArrayList<StepCarrier>());
			futures.add(executor.submit(thread));
		}
		
		// futures.size() is re-read on every pass, so tasks that workers append while earlier ones
		// run are awaited too; a failed task is logged and the wait goes on.
		for (int i = 0; i < futures.size(); i++) {
            try {
                Future<?> future = futures.get(i);
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                genaction.addLog(e.getMessage());
            } catch (ExecutionException e) {
                e.printStackTrace();
                genaction.addLog(e.getMessage());
            }
        }
		
		// every task has ended: the pool's thread would otherwise outlive the run
		executor.shutdown();
		genaction.addResult("\n路径遍历总数为:"+num);
		System.out.println("总遍历路径数:"+num);
		System.out.println("总用到Z3:"+z3Num);
		
		// With node coverage, prints every counted flow whose id followed by '_1' has no entry in
		// caseList.
		if(coverLength==1) {
			List<NavigationFlow> testList= new ArrayList<NavigationFlow>();
			for(int x=0;x<navigationFlowList.size();x++) {
				NavigationFlow a = navigationFlowList.get(x);
				if(!(a.getTriggerElement() instanceof ActionEvent) && !caseList.containsKey(a.getInterId()+"_1")) {
			    	testList.add(a);
			    }
			}
			for(int x=0;x<testList.size();x++) {
				NavigationFlow a = testList.get(x);
				System.out.print(a.getTriggerElement().getParentElement().getName()+"       ");
				System.out.print(a.getInterId()+"       ");
				System.out.print(a.getTargetElement().getName()+"       ");
				if(a.isInoutModule()) {
					System.out.print("module:"+a.getToModule().getName());
				}
				System.out.println();
			}
		}else if(coverLength==2) {
			// Case keys are the cover key plus '_1'; stripping the suffix gives the 'fromId toId'
			// form of pairNum, so whatever stays in pairNum was not covered.
			for(String str:caseList.keySet()) {//删去已经覆盖的
				if(str.endsWith("_1")) {
					str=str.substring(0, str.length()-2);
					if(pairNum.contains(str)) {
						pairNum.remove(str);
					}
				}
			}
			for(String pair:pairNum) {//输出未覆盖的
				System.out.println(pair);
			}
		}

		/*********************************************
		 * 下面这一段是专门用于随机插入系统事件
		 *********************************************/
		// 首先记录的是可以到达任何界面的系统事件
		List<SystemEvent> addedEvent = new ArrayList<SystemEvent>();
		// A null entry comes from initSystenEventMap, for a flow into an Action with no
		// ActionEvent follow-up; only such events are chosen for random insertion.
		for(Map.Entry<SystemEvent, List<ViewElement>> entry:systemEventMap.entrySet()) {
			List<ViewElement> list = entry.getValue();
			if(list.contains(null)) {
				addedEvent.add(entry.getKey());
			}
		}
		
		// 将这些系统事件全部插入到某些路径
		int insertNum = (int)(caseList.size() * 0.1);
		String[] keys= caseList.keySet().toArray(new String[0]);
		for(SystemEvent se:addedEvent) {// se表示 系统事件 System EVent
			// 要插入的事件
			StepCarrier seCarrier = new StepCarrier(null,null,se,null);
			for(int i=0;i<insertNum;i++) {
				// 随机选取key
				String randomKey = keys[(int)(keys.length * Math.random())];
				List<StepCarrier> nowCarriers = caseList.get(randomKey).carriers;
				// The bound is drawn again on each pass: the first insert happens unless random()
				// returns 0, a second only when the new draw exceeds 0.5, and a third never, so a
				// pick gets one or two copies.
				for(int times=0;times<Math.random()*2;times++) {
					// The index lies in 0..size-1, so the event never lands after the last step;
					// the same seCarrier instance is shared by every insertion of this event.
					nowCarriers.add((int)(nowCarriers.size() * Math.random()),seCarrier);
				}
				caseList.get(randomKey).carriers=nowCarriers;
			}
		}
		
		/**************************************************
		 * 下面这一段是专门用于插在click按钮之前的系统事件
		 *************************************************/
		// 这里的意思是点击按钮之前，wifi已经连接成功了
		Event wifiEvent = null;
		// Only the first wifi-connection system event among the insertable ones is used.
		for(SystemEvent e:addedEvent) {
			if((e instanceof MobileSystemEvent) && ((MobileSystemEvent)e).getMobileSystemEventType() == MobileSystemType.CONECTION_WIFI) {
				wifiEvent=e;
				break;
			}
		}
		// !!!在此需求下产生的所有（wifi）操作，都应该插入到某个地方
		for(ViewElement e:elementList) {
			// For each element event whose name contains '(wifi)', cases are scanned in order: a
			// case in which the wifi step already comes first is passed over, and in the first
			// case where the element event appears with no wifi step before it, a wifi step is
			// inserted just before it and the scan for this element stops.
			if(wifiEvent != null && e instanceof ViewElementEvent && e.getName().contains("(wifi)")) {
				l2: for(String key:caseList.keySet()) {
					List<StepCarrier> nowSteps = caseList.get(key).carriers;
					boolean hasEvent=false;
					for(int i=0;i<nowSteps.size();i++) {
						if(nowSteps.get(i).getTriggerEvent() == wifiEvent ) {
							hasEvent=true;
							break;
						}else if(nowSteps.get(i).getTriggerEvent()==e && !hasEvent){
							nowSteps.add(i,new StepCarrier(null,null,wifiEvent,null));
							break l2;
						}
					}
				}
			}
		}
		
		return caseList;
	}

	
	//==========
	// methods
	//==========
	
	private Map<Integer,NavigationFlow> initFirsts(List<ViewContainer> firstContainers) {
		// Reassigns the field that the method also returns; generateCases stores the return value
		// in the same field.
		firstNavigationFlows = new HashMap<Integer,NavigationFlow>();
		
		// The starting state shared by all tasks; after this method it is only cloned, never acted
		// on.
		initCarrierState = new StepState(elementList,umlElementList,navigationFlowList);
		
		//1.先获取所有的actionEvent的前提导入，跟随在Action后面
		ActionPair = new HashMap<NavigationFlow,NavigationFlow> ();
		// Pairs a flow into an Action with the flow triggered by that Action's ActionEvent; the
		// search then takes the second flow right after the first. When several match, the last
		// one in list order wins.
		for(NavigationFlow flow:navigationFlowList) {
			if(flow.getTargetElement() instanceof Action) {
				for(NavigationFlow flow2:navigationFlowList) {
					if(flow2.getTriggerElement() instanceof ActionEvent 
							&& flow.getTargetElement() == ((ActionEvent)flow2.getTriggerElement()).getTriggerElement() ) {
						ActionPair.put(flow, flow2);
					}
				}
			}
		}
		
		// 加入XORMap
		TreeMap<Integer, ViewContainer> initXORMap = new TreeMap<Integer, ViewContainer>();
		
		//2  注意找的是最大的Default组件
		l1: for(ViewContainer temp:XORContainerList.keySet()) {
			// Takes the first default child of each XOR container; an XOR container without a
			// default child gets no entry in the initial state.
			for(ViewContainer innerOne:XORContainerList.get(temp)) {
				if(innerOne.isDefault()) {
					initXORMap.put(temp.getInterId(), innerOne);
					continue l1;
				}
			}
		}
		// The TreeMap orders entries by container id, which gives the key format of
		// loopXORContainers: XOR containers 3 and 7 with defaults 12 and 15 give '12 15 ',
		// trailing space included.
		String XORStateStr = "";
		for(Map.Entry<Integer, ViewContainer> entry:initXORMap.entrySet()) {
			XORStateStr += entry.getValue().getInterId() + " ";
		}
		initCarrierState.setXORstateStr(XORStateStr);
		
		//3 进行参数初始化处理
		for(ViewContainer container:firstContainers) {
			// Collects parameters and their default values from all starting containers into
			// initCarrierState.
			initParams(initCarrierState,container);
		}
		
		// Each parameter starts as known, and each Field with index -1, before the map is
		// published as the initial parameter field.
		for(IFMLParameter p:initCarrierState.getParameterField().keySet()) {
			if(p instanceof Field) {
				((Field)p).setIndex(-1);
				((Field)p).initIsUnknown(false);
			}else {
				p.initIsUnknown(false);
			}
		}

		// Stored statically in StepState; updateCoverMap later writes inherited final values into
		// the map that getInitParamField returns.
		StepState.setInitParamField(initCarrierState.getParameterField());
		
		// Returning early after parameter setup; an empty map signals that there are no starting flows.
		if(firstContainers == null || firstContainers.isEmpty()) {
    		return firstNavigationFlows;
    	}
        // 若有多个模块，则先调用二级Container,  若只有一个模块，则调用这个模块的Default，LandMark内部的
        if(1 == firstContainers.size()) {
            // init for one module
            getFirstNavigationFlows(firstNavigationFlows,firstContainers.get(0));
        }else {
        	// With several top-level containers only Default or LandMark ones contribute: first
        	// their own direct flows, then those found inside them.
        	List<ViewContainer> childList = new ArrayList<ViewContainer>();
        	for(ViewContainer container:firstContainers) {
        		if(container.isDefault() || container.isLandMark() ) {
        			childList.add(container);
        			// Flows are keyed by Integer, so a flow found again under the same key
        			// replaces the earlier entry rather than adding a second one.
        			Map<Integer,NavigationFlow> tempFlows = container.getDirectChildNavigationFlow();
        			if(tempFlows != null) {
        				firstNavigationFlows.putAll(tempFlows);
        			}
        		}
        	}
        	if(!childList.isEmpty()) {
        		for(ViewContainer child:childList) {
        			getFirstNavigationFlows(firstNavigationFlows,child);
        		}
        	}
        }
		return firstNavigationFlows;
	}
	
	/**
		 * 
		 * 递归收集容器内组件以及Default、LandMark子容器上的起始边
		 */
		private void getFirstNavigationFlows(Map<Integer,NavigationFlow> flowList,ViewContainer parentContainer) {
			
			// Stops on a null container or on a container without a child list.
			if(parentContainer == null) return;
			List<ViewElement> childs = parentContainer.getChildElements();
			if(childs == null) {
	    		return;
	    	}
			
			// 优先看其组件是否有flow，若有，则加入，若无或有，则也有landMark， 两个都加入
			List<ViewContainer> childList = new ArrayList<ViewContainer>();
			// Components contribute their direct flows; Default or LandMark child containers
			// contribute theirs and are then searched recursively, while any other child container
			// is skipped.
			for(int i=0;i<childs.size();i++) {
				ViewElement temp = childs.get(i); 
				if(temp instanceof ViewComponent) {
					Map<Integer,NavigationFlow> tempFlows = temp.getDirectChildNavigationFlow();
					if(tempFlows != null) {
						flowList.putAll(tempFlows);
					}
				}else if(temp instanceof ViewContainer && (((ViewContainer)temp).isDefault() || ((ViewContainer)temp).isLandMark()) ) {
					Map<Integer,NavigationFlow> tempFlows = temp.getDirectChildNavigationFlow();
					if(tempFlows != null) {
						flowList.putAll(tempFlows);
					}
					childList.add(((ViewContainer)temp));
				}
			}
			if(!childList.isEmpty()) {
				for(ViewContainer child:childList) {
					getFirstNavigationFlows(flowList,child);
				}
			}
		}
		
		/**
		 * 		对于每个View来说，有很多的形式参数，总共有五种情况
		 * 	1.依赖外界
		 * 	2.属于其他Region
		 * 	3.属于同样的Region，但处理的是Form或ProcessComponent中的Field
		 * 	4.属于Slot情况
		 * 	5.属于同样的Region，但不属于Form或ProcessComponent中的Field
		 * 对这些情况逐一讨论
		 * 对于Region中不属于Slot的组件，以其EVENT作连接，寻求其内部或父亲标签的Parameter，然后寻求其Field
		 * @param initState
		 * @param container
		 * @return
		 */
		private StepState initParams(StepState initState,ViewContainer container) {
			// Returns the same state object it was given, after adding to it; a null or empty
			// container adds nothing.
			if (container == null) {
	    		return initState;
	    	}
	    	List<ViewElement> child = container.getChildElements();
	    	if(child == null || child.isEmpty()) {
	    		return initState;
	    	}
	    	
	    	// 循环控制
	    	for(int i=0;i<child.size();i++) {
	    		ViewElement e = child.get(i);
	    		
	    		// A parameter placed directly in the container is stored with the value
	    		// dealWithDefaultExpression derives for it.
	    		if(e instanceof IFMLParameter) {
	    			initState.addParamterField((IFMLParameter)e, initState.dealWithDefaultExpression((IFMLParameter)e));
	    		}else if(e instanceof ViewComponent) {
	    			List<ViewElement> componentChild = e.getChildElements();
	    			if(componentChild == null || componentChild.isEmpty()) continue;
	    			for(int j=0;j<componentChild.size();j++) {
	    				ViewElement e2 =componentChild.get(j);
	    				// Slots inside a component are not taken as initial parameters; the
	    				// component's other parameters are.
	    				if(e2 instanceof IFMLParameter && !(e2 instanceof IFMLSlot)) {
	    					initState.addParamterField((IFMLParameter)e2, initState.dealWithDefaultExpression((IFMLParameter)e2));
	    				}
	    			}
	    		}else if(e instanceof ViewContainer) {
	    			// Nested containers of every kind are descended into, whereas
	    			// getFirstNavigationFlows follows only Default and LandMark ones.
	    			initParams(initState,(ViewContainer)e);
	    		}
	    	}
	    	return initState;
		}
	
	/**
	 * 
	 * @return
	 * 理论上，进来的NavigationFlow都是Event边，并且trigger一定是要手动的
	 */
	private Map<NavigationFlow,List<Field>> initInputFlowMap () {
		inputFlowMap = new HashMap<NavigationFlow,List<Field>>();
		
		// 第一个循环
		for(NavigationFlow flow:navigationFlowList) {
			// Only flows triggered by a user Event are considered; ActionEvent flows follow an
			// Action and get no input fields.
			if(flow.getTriggerElement() instanceof Event 
					&& !(flow.getTriggerElement() instanceof ActionEvent) ) {
				Event triggerEvent = (Event)flow.getTriggerElement();
				ViewElement triggerElement = triggerEvent.getTriggerElement();
				
				List<Field> fieldList = new ArrayList<Field>();
				// A select event uses the Field children of the element the event sits on.
				if(triggerEvent instanceof OnSelectEvent) {
					for(ViewElement child:triggerElement.getChildElements()) {
						if(child instanceof Field) {
							fieldList.add((Field)child);
						}
					}
					if(!fieldList.isEmpty()) {
						ExpForFlow temp = new ExpForFlow(flow);
						temp.canSkip = false;
						// Every flow that gets fields also gets an ExpForFlow with canSkip set to
						// false in StepState.expsForFlow.
						StepState.expsForFlow.put(flow, temp);
						inputFlowMap.put(flow, fieldList);
					}
				}else if(triggerEvent instanceof OnSubmitEvent) {
					/**
					 * 1 先看form内部是否有field
					 * 2 若无，则看form的兄弟Button内部是否有Field
					 * 3 若无，则--此处程序漏洞，可以进行报错处理
					 * 此处暂时这么处理
					 */
					if(triggerElement instanceof FormComponent || triggerElement instanceof ProgressBar) {
						
						for(ViewElement child:triggerElement.getChildElements()) {
							if(child instanceof Field ) {
								fieldList.add((Field)child);
							}
						}
					}
					// A submit on an element with no fields of its own falls back to the Field
					// children of every FormComponent in the same direct parent container, for
					// instance a button placed next to a form.
					if(fieldList.isEmpty()) {
						ViewContainer directContainer = triggerElement.getDirectParentContainer();
						for(ViewElement containerChild:directContainer.getChildElements()) {
							if(containerChild instanceof FormComponent) {
								for(ViewElement child:containerChild.getChildElements()) {
									if(child instanceof Field) {
										fieldList.add((Field)child);
									}
								}
							}
						}
					}
					if(!fieldList.isEmpty()) {
						inputFlowMap.put(flow, fieldList);
						ExpForFlow temp = new ExpForFlow(flow);
						temp.canSkip = false;
						StepState.expsForFlow.put(flow, temp);
					}
				}else if(triggerEvent instanceof OnInputEvent) {
					// An input event uses only the trigger element's own fields, without the
					// sibling fallback used for submit.
					if(triggerElement instanceof FormComponent || triggerElement instanceof ProgressBar) {
						
						for(ViewElement child:triggerElement.getChildElements()) {
							if(child instanceof Field ) {
								fieldList.add((Field)child);
							}
						}
					}
					if(!fieldList.isEmpty()) {
						inputFlowMap.put(flow, fieldList);
						ExpForFlow temp = new ExpForFlow(flow);
						temp.canSkip = false;
						StepState.expsForFlow.put(flow, temp);
					}
				}
			}
		}

		// 第二个循环，尽量能够实现所有Field的z3填充工作
		for(ViewElement e:elementList) {
			// Fields without available choices are marked to need the solver, except ProcessField,
			// which is marked not to; Fields with choices and slots keep their setting.
			if(e instanceof Field && !(e instanceof IFMLSlot)) {
				if(((Field)e).getAvailableChoice()==null) {//没选择框
					if(e instanceof ProcessField) {
						((Field)e).setNeedZ3(false);
					}else {
						((Field)e).setNeedZ3(true);
					}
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
	
	/**
	 * 将参数添加到caselist
	 */
	private synchronized boolean updateCoverMap(String key,StepStateActResult result) {

		// The version rises each time a case is recorded; a result computed under an older version
		// returns false, and checkCarrierListZ3 then repeats the step from a fresh clone.
		int overallVersion = StepState.getOverallVersion();
		if(overallVersion != result.version) {
			return false;
		}
		
		List<StepCarrier> stepList = result.carriers;
		// Only the first result for a key becomes a case; a result for an already covered key also
		// returns true, so the caller does not retry.
		if(!coverMap.containsKey(key)) {
			coverMap.put(key, 1);

			// 记录案例
			Map<IFMLParameter,String> initStateParamList = StepState.getInitParamField();
			
			TestCaseCarrier nowCase = new TestCaseCarrier();
			nowCase.carriers = stepList;
			// 这里可以先采取全继承的做法，不过有时继承是错误的信息
			nowCase.startParamState = new HashMap<IFMLParameter, String>();
			
			// 记录继承关系
			for(Map.Entry<IFMLParameter, String> entry:result.finalStateParamList.entrySet()) {
				// Final values of parameters marked isShouldInherit are written into the map from
				// StepState.getInitParamField; startParamState of the new case stays empty.
				if(entry.getKey().isShouldInherit()) {
					initStateParamList.put(entry.getKey(), entry.getValue());
				}
			}
			
			// Flow 42 gives the case key '42_1'; the pair of flow 7 then flow 42 gives '7 42_1'.
			caseList.put(key + "_1", nowCase);
			// Incremented while still inside this synchronized method, so every result computed
			// before this point becomes stale.
			overallVersion = StepState.getOverallVersion();
			StepState.setOverallVersion(overallVersion+1);
			System.out.println(key+"——此时coverMap数量为："+coverMap.size()+"——此时的线程名为："+Thread.currentThread().getName());
			genaction.updateResult("总事件覆盖进度: "+caseList.size() +"/"+ testEdgeNum);

			//输出这次的
			String tempPath = "";
			// The logged path lists, by id, only the steps whose flow is triggered by an Event.
			for(StepCarrier carrier:stepList) {
				NavigationFlow temp = carrier.getNavigaTionFlow();
				if(temp.getTriggerElement() instanceof Event) {
					tempPath += temp.getInterId() + " ";
					System.out.println("id为: "+temp.getInterId()
					+"    trigger为："+((Event)temp.getTriggerElement()).getTriggerElement().getName()+"    "+"targetΪ:"+
					temp.getTargetElement().getName());
				}
			}
			genaction.addLog("此时覆盖事件ID为"+key+", 其执行路径为"+tempPath);
			return true;
		}
		
		return true;
	}
	
	private Map<SystemEvent,List<ViewElement>> initSystenEventMap(Map<SystemEvent,List<NavigationFlow>> systemEvents){
		// Entries follow the order of the event's flows: a plain target is added as it is; for an
		// Action, the target of the first flow triggered by each ActionEvent child is added, and
		// null when none is found.
		systemEventMap = new HashMap<SystemEvent, List<ViewElement>>();
		for(Map.Entry<SystemEvent, List<NavigationFlow>> entry:systemEvents.entrySet()) {
			List<NavigationFlow> flows = entry.getValue();
			
			List<ViewElement> targetElements = new ArrayList<ViewElement>();
			for(NavigationFlow flow:flows) {
				ViewElement target = flow.getTargetElement();
				if(target instanceof Action) {
					boolean hasFind = false;
					// 有可能为空 -- 如果为空就跳过此处
					List<ViewElement> children = target.getChildElements();
					if(children != null) {
						for(ViewElement child:children) {
							if(child instanceof ActionEvent) {
								for(NavigationFlow actionFlow:navigationFlowList) {
									if(actionFlow.getTriggerElement() == child) {
										hasFind=true;
										targetElements.add(actionFlow.getTargetElement());
										break;
									}
								}
							}
						}
					}
					if(!hasFind) {
						// 如果该Action没有下一个事件，则标记为null
						targetElements.add(null);
					}
				}else {
					targetElements.add(target);
				}
			}
			systemEventMap.put(entry.getKey(), targetElements);
		}
		return systemEventMap;
	}
	
	/**
	 * 首先简单定义下边的入和边的出，通过入and出都在背后的，就叫back边
	 * @return
	 * 
	 */
	private Map<String,Map<NavigationFlow,List<NavigationFlow>>> initVisiableFlowList(){
		//第一步：上层的XOR容器
		nextFlowStaticList = new HashMap<String,Map<NavigationFlow,List<NavigationFlow>>>();
		
		visiableChangeList = new HashMap<String,Map<NavigationFlow,String>>();
		
		flowToContainerList = new HashMap<NavigationFlow,ViewContainer>();
		flowFromContainerList = new HashMap<NavigationFlow,ViewContainer>();
		

		XORContainerList = new LinkedHashMap<ViewContainer,List<ViewContainer>>();
		
		ViewElement element=null;
		ViewElement parentElement=null;
		// Maps each flow to the outermost ViewContainer above its target; for an Action target,
		// the target of the flow leaving the Action's ActionEvent is used when one exists.
		for(NavigationFlow flow:navigationFlowList) {
			ViewContainer maxContainer=null;
			ViewElement target = flow.getTargetElement();
			// Back flows without a target get no entry, and neither do flows with a non-Action
			// target that are triggered by an ActionEvent or PortDefinition or aim at a
			// PortDefinition; loopXORContainers leaves such flows out.
			if(target == null && backFlowList.contains(flow)) {
				continue;
			}
			if(target instanceof Action){
				for(NavigationFlow innerflow:navigationFlowList) {
					ViewElement inner = innerflow.getTriggerElement();
					if(inner != null && inner instanceof ActionEvent) {
						inner = inner.getParentElement();
						if(inner == target) {
							target = innerflow.getTargetElement();
							break;
						}
					}
				}
			}else {
				ViewElement trigger = flow.getTriggerElement();
				if(trigger instanceof ActionEvent || trigger instanceof PortDefinition || target instanceof PortDefinition) {
					continue;
				}
			}
			// Walking up to the root keeps the last container seen, the outermost one; a target
			// with no container above it maps to null.
			while(target != null){
				if(target instanceof ViewContainer){
					maxContainer = (ViewContainer)target;
				}
				target = target.getParentElement();
			}
			flowToContainerList.put(flow, maxContainer);
		}
		

		for(NavigationFlow flow:navigationFlowList) {
			ViewContainer maxContainer=null;
			ViewElement target = flow.getTriggerElement();
			while(target != null){
				if(target instanceof ViewContainer){
					maxContainer = (ViewContainer)target;
				}
				target = target.getParentElement();
			}
			
			flowFromContainerList.put(flow, maxContainer);
		}

		// Groups each non-LandMark container under its XOR parent; the LinkedHashMap keeps
		// elementList order, which sets the enumeration order in loopXORContainers.
		for(int i=0;i<elementList.size();i++) {
			element = elementList.get(i);
			parentElement = element.getParentElement();
			// 其父亲要是XOR
			if(element instanceof ViewContainer) {
				if(!((ViewContainer)element).isLandMark() && parentElement != null && parentElement instanceof ViewContainer
						&& ((ViewContainer)parentElement).isXOR()) {//是XOR
					List lists = XORContainerList.get((ViewContainer)parentElement);
					if(lists==null) {
						lists = new ArrayList<ViewContainer>();
					}
					lists.add((ViewContainer)element);
					XORContainerList.put((ViewContainer)parentElement, lists);
				}
			}
		}
		
		// 接下来找所有可见的
		List<ViewContainer> list1 = new ArrayList<ViewContainer>();
		List<List<ViewContainer>> list2 = new ArrayList<List<ViewContainer>>();
		
		for(Map.Entry<ViewContainer,List<ViewContainer>> entry:XORContainerList.entrySet()) {
			list1.add(entry.getKey());
			list2.add(entry.getValue());
		}
		
		// The enumeration starts at the first XOR container with an empty selection.
		int index =0;
		TreeMap<Integer,ViewContainer> XORState = new TreeMap<Integer,ViewContainer>();
		// 执行函数
		loopXORContainers(list1,list2,index,XORState);
		return nextFlowStaticList;
	}
	
	/**
	 * Enumerates the Cartesian product of XOR choices recursively: level index fixes the child of
	 * the index-th XOR container, and past the last level one key is built. Two XOR containers
	 * with 2 and 3 children give 6 keys. For each key it stores, per flow, the flows visible from
	 * the flow's outermost target container and the XOR-state key reached after taking that flow.
	 */
	private void loopXORContainers(List<ViewContainer> list1,List<List<ViewContainer>> list2,int index,TreeMap<Integer,ViewContainer> XORState) {
		// 递规的终点
		if(index < list1.size()) {
			// index是中间的循环值
			for(int i=0;i<list2.get(index).size();i++) {
				// put overwrites this container's previous choice, so the shared TreeMap needs no
				// undo between sibling choices.
				XORState.put(list1.get(index).getInterId(),list2.get(index).get(i));
				loopXORContainers(list1,list2,index+1,XORState);
			}
		}else if(index == list1.size()) {
			// 添加自己循环的处理模块
			String key = "";
			// Ordering by container id makes this key match the one built in initFirsts and the
			// new keys below.
			for(Map.Entry<Integer, ViewContainer> entry:XORState.entrySet()) {
				key += entry.getValue().getInterId() + " ";
			}
			
			Map<NavigationFlow,List<NavigationFlow>> nowList1 = new HashMap<NavigationFlow,List<NavigationFlow>>();
			Map<NavigationFlow,String> nowList2 = new HashMap<NavigationFlow,String>();
			
			for(NavigationFlow flow:navigationFlowList) {
				List<NavigationFlow> possibleFlows = new ArrayList<NavigationFlow>();
				ViewContainer maxContainer = flowToContainerList.get(flow);
				// A flow without a container entry gets no list under this key, so lookups for it
				// return null.
				if(maxContainer == null) {
					continue;
				}
				getVisiableNavigationFlow(possibleFlows,XORState,maxContainer);
				nowList1.put(flow, possibleFlows);
				
				// 加入标记，计算出Change，先把原来的XORState复制过来
				TreeMap<Integer,ViewContainer> newState = new TreeMap<Integer,ViewContainer>(XORState);
				// 找flow的具体去向是哪里 - 模块Target
				ViewElement element = flow.getTargetElement();
				// An Action target is replaced by the target of the flow leaving it, here matched
				// through the ActionEvent's trigger element.
				if(element instanceof Action) {
					for(NavigationFlow innerflow:navigationFlowList) {
						ViewElement inner = innerflow.getTriggerElement();
						if(inner != null && inner instanceof ActionEvent) {
							inner = ((ActionEvent)inner).getTriggerElement();
							if(inner == element) {
								element = innerflow.getTargetElement();
								break;
							}
						}
					}
				}
				
				ViewElement parent = null;
				if(element != null) {
					if(element instanceof ViewContainer) {
						// Entering an XOR container selects its first default child.
						if(((ViewContainer)element).isXOR()) {
							for(ViewElement e:element.getChildElements()) {
								if(e instanceof ViewContainer && ((ViewContainer)e).isDefault()) {
									newState.put(((ViewContainer)element).getInterId(), (ViewContainer)e);
									break;
								}
							}
						}
					}
					// Each XOR ancestor is set to the child on the path up from the target: a
					// target inside container 16 under XOR 7 changes the entry for 7 to 16.
					parent = element.getParentElement();
					// 父上至根循环
					while(parent != null) {
						// 若父亲是XOR，则加入XORContainer
						if(parent instanceof ViewContainer && ((ViewContainer)parent).isXOR()) {
							newState.put(((ViewContainer)parent).getInterId(), (ViewContainer)element);
						}
						element = parent;
						parent = parent.getParentElement();
					}
				}
				String newkey = "";
				for(Map.Entry<Integer, ViewContainer> entry:newState.entrySet()) {
					newkey += entry.getValue().getInterId() + " ";
				}
				// A flow with a null target keeps the current key unchanged.
				nowList2.put(flow, newkey);
			}
			nextFlowStaticList.put(key, nowList1);
			visiableChangeList.put(key, nowList2);
		}
	}
	
	
	/**
	 * Collects the flows a user can trigger in a container under a given XOR selection: flows
	 * fired by events of its components, flows of events placed directly in it, flows of its
	 * LandMark children and, for an XOR container, flows of the child the selection picks. Other
	 * child containers are not visited.
	 */
	private void getVisiableNavigationFlow(List<NavigationFlow> flowList,Map<Integer,ViewContainer> XORstate,ViewContainer container) {
		List<ViewElement> children = container.getChildElements();
		if(children==null || children.isEmpty()) {
			return ;
		}
		
		for(ViewElement child:children) {
			if(child instanceof ViewComponent) {
				// Only flows whose triggering Event sits on this exact component are taken;
				// ActionEvent flows join a path only through ActionPair.
				for(NavigationFlow flow:navigationFlowList) {
					// 注意，这里不采集ActionEvent因为ActionEvent不能独立，必须有Action
					if(!(flow.getTriggerElement() instanceof ActionEvent)
							 && !(flow.getTargetElement() instanceof PortDefinition) 
							 && (flow.getTriggerElement() instanceof Event)
							&& ((Event)flow.getTriggerElement()).getTriggerElement() == child) {
						flowList.add(flow);
					}
				}
			}else if(child instanceof ViewContainer) {
				if(((ViewContainer)child).isLandMark()) {
					getVisiableNavigationFlow(flowList,XORstate,(ViewContainer)child);
				}
			}else if(child instanceof Event) {
				for(NavigationFlow flow:navigationFlowList) {
					if(flow.getTriggerElement() == child) {
						flowList.add(flow);
					}
				}
			}
		}

		// The child comes from the selection, which must hold an entry for this container's id.
		if(container.isXOR()) {
			//都包含的时候，判断,默认是就是default
			getVisiableNavigationFlow(flowList,XORstate,XORstate.get(container.getInterId()));
		}
	}
	
	/**
	 * 初始化coverMap用的
	 * @return
	 */
	private Map<String,Integer> getCoverMap(int coverLength) {
		// Resets the rate, reassigns coverMap and returns that same map.
		coverRate=0;
		coverMap = new HashMap<String,Integer>();
		// Counted flows exclude ActionEvent and PortDefinition triggers and PortDefinition
		// targets; each id becomes a string key with value 1.
		for(NavigationFlow flow:navigationFlowList) {
			// 注意，这里不采集ActionEvent因为ActionEvent不能独立，必须有Action
			if(!(flow.getTriggerElement() instanceof ActionEvent) && !(flow.getTriggerElement() instanceof PortDefinition)
					 && !(flow.getTargetElement() instanceof PortDefinition) ) {
				coverMap.put(flow.getInterId()+"",1);
			}
		}
		return coverMap;
	}
	
	
	/**
	 * 
	 * 从一条起始边出发进行深度遍历的线程
	 *
	 */
	class IFMLThread implements Runnable{
		
		/**
		 * The starting flow of this task.
		 */
		private NavigationFlow nextFlow ;
		
		private List<NavigationFlow> stepList = null;
		
		private List<StepCarrier> carrierList = null;
		
		/**
		 * Flows on the current path, one per call that got past the solver; back-flow handling
		 * reads earlier entries by index.
		 */
		private Stack<NavigationFlow> flowStack = null;
		
		/**
		 * Entry k is the XOR state before flowStack entry k and entry k+1 the state after it,
		 * because the bottom holds the initial state.
		 */
		private Stack<String> XORStateStack = null;
		
		/**
		 * Module context aligned like XORStateStack: null at the bottom, then the module after
		 * each flow.
		 */
		private Stack<Module> moduleStack = null;
		
		/**
		 * Module the path is currently inside, or null; crossing flows toggle it.
		 */
		private Module inModule = null;

		private Stack<Integer> testStack= new Stack<Integer>();

		
		public IFMLThread(NavigationFlow nextFlow,List<NavigationFlow> stepList,List<StepCarrier> carrierList){
			// Counted as active from construction, before the pool starts it.
			threadNumlock.writeLock().lock();
			CaseGenerator.activeNum++;
			threadNumlock.writeLock().unlock();
			this.nextFlow = nextFlow;
			this.stepList = stepList;
			this.carrierList = carrierList;
			
			flowStack = new Stack<NavigationFlow>();
			XORStateStack = new Stack<String>();
			XORStateStack.push(initCarrierState.getXORstateStr());
			moduleStack = new Stack<Module>();
			moduleStack.push(null);

			testStack.push(375); testStack.push(29); testStack.push(420); testStack.push(374); testStack.push(29);
		}
		
		@Override
		public void run() {
			String name = setThreadName();
			Thread.currentThread().setName(name);
			
			System.out.println("线程："+name+"已经开始");
			
			// initCarrierState is shared by every starting task; checkCarrierListZ3 clones it
			// before acting, so this task does not change it.
			getCandidateFlowZ3(initCarrierState,nextFlow,stepList,carrierList);
			// 把日期打印出来
            Date now = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String finishTime = dateFormat.format( now );
			System.out.println(name+"号线程的完成时间为:"+finishTime);
			// Decremented only after the whole subtree is explored, so the task counts as active
			// for as long as it might hand off branches.
			threadNumlock.writeLock().lock();
			CaseGenerator.activeNum--;
			threadNumlock.writeLock().unlock();
		}
		
		/**
		 * 根据函数递归循环，提取出所有的组合
		 * @param nowState 状态片段对象
		 * @param nextFlow 本次要执行的边
		 */
		private void getCandidateFlowZ3(StepState nowState,NavigationFlow nextFlow, 
				List<NavigationFlow> stepList,List<StepCarrier> carrierList) {
			
			// A fresh copy per call, so siblings in the caller's loop each extend the same prefix.
			List<NavigationFlow> tempList = new ArrayList<NavigationFlow>(stepList);
			tempList.add(nextFlow);

			// An Action step and its ActionEvent follow-up count as two steps and are solved
			// together.
			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			if(extraFlow!=null) {
				tempList.add(extraFlow);
			}
			
			// With LongestStepNum 10, a prefix of 9 flows plus nextFlow makes 10 and goes on, but
			// 9 plus an Action and its follow-up makes 11 and is cut.
			if(tempList.size() > LongestStepNum) {//超过最大节点数目，直接结束
				return;
			}
			
			// While inside one module, a flow crossing into a different module is pruned before
			// any solving.
			if(nextFlow.isInoutModule() ) {
				if(inModule!=null && inModule != nextFlow.getToModule()) {
					return;
				}
			}

			// Solves this step on a clone of nowState and may record coverage; a failed step ends
			// the branch with nothing pushed, so nothing needs popping.
			StateResult result = checkCarrierListZ3(nowState,nextFlow,tempList,carrierList);
			if(! result.isOK) {
				return;
			}
			StepState newState = result.newState;
			List<StepCarrier> newCarrierList = result.newCarriers;
			// 此处checkCarrierList的时候进入了条件。。。
			if(nextFlow.isInoutModule()) {
				if(inModule == null) {
					inModule = nextFlow.getToModule();
				}else {
					if(nextFlow.getToModule() != inModule) {
						return;
					}
					inModule=null;
				}
			}
			List<NavigationFlow> nextFlowList = null;
			// A back flow into a NullElement returns to an earlier screen found on the stack
			// instead of following a target.
			if(nextFlow.getTargetElement() instanceof NullElement) {
				if(backFlowList.contains(nextFlow)) {
					// back flow
					// 获取NullElement最近的一个不同于该flow的节点
					// 首先难理解的部分应该是这样一个特殊情况：一个页面的若干模块跳到另一个页面就行了
					ViewContainer backContainer = CaseGenerator.flowFromContainerList.get(nextFlow);
					boolean hasReturn=false;
					// Scans from the most recent flow down to the first one.
					for(int i=flowStack.size()-1;i>=0;i--) {
						NavigationFlow tempFlow = flowStack.get(i);
						if(!backFlowList.contains(tempFlow)) {
							ViewContainer originContainer = CaseGenerator.flowToContainerList.get(tempFlow);
							// A flow that opened a window is not used as a return point.
							if(originContainer.isWindow()) {
								continue;
							}
							// 此时有可能处于不同的window
							boolean canReturn=false;
							// Returning is allowed to a flow whose target screen differs from the
							// one the back flow starts on or, on the same screen, to a flow that
							// changed the XOR state.
							if(backContainer!=originContainer) {
								canReturn=true;
							}else if(i!=0){
								// - 注意！此处加上条件 i!=0,原本是根据该模块取代，现在该为取代一个界面了。
								String preXORStr = XORStateStack.get(i);
								String nowXORStr = XORStateStack.get(i+1);
								if(!preXORStr.equals(nowXORStr)) {
									canReturn = true;
								}
							}
							if(canReturn) {
								hasReturn=true;
								// Restores the XOR state and module as they were right after that
								// earlier flow and offers the flows visible after it.
								String XORStr = XORStateStack.get(i+1);
								newState.setXORstateStr(XORStr);
								XORStateStack.push(XORStr);
								inModule = moduleStack.get(i+1);
								moduleStack.push(inModule);
								flowStack.push(nextFlow);
								
								nextFlowList = new ArrayList<NavigationFlow>(CaseGenerator.nextFlowStaticList.get(XORStr).get(flowStack.get(i)));
								break;
							}
						}else {
							// An earlier back flow moves the comparison to the screen it started
							// from, so a second back goes further down the stack.
							backContainer = CaseGenerator.flowFromContainerList.get(tempFlow);
						}
					}
					// With nothing to return to, the bottom XOR state and module are restored and
					// the search restarts from the starting flows.
					if(!hasReturn) {
						//全界面重新选择
						//先去掉栈中nextFlow的干扰
						inModule = moduleStack.get(0);
						XORStateStack.push(XORStateStack.get(0));
						moduleStack.push(inModule);
						flowStack.push(nextFlow);
						
						nextFlowList = new ArrayList<NavigationFlow>(firstNavigationFlowList);
					}
				}
			}else{
				// normal flow
				moduleStack.push(inModule);
				flowStack.push(nextFlow);
				// Example: in state '12 15 ', a flow into container 16 under XOR 7, whose entry
				// was 15, moves to '12 16 '; the next flows are those visible after this flow in
				// that state.
				newState.setXORstateStr(CaseGenerator.visiableChangeList.get(newState.getXORstateStr()).get(nextFlow));
				XORStateStack.push(newState.getXORstateStr());
				Map<NavigationFlow,List<NavigationFlow>> temp = CaseGenerator.nextFlowStaticList.get(newState.getXORstateStr());
				nextFlowList = new ArrayList<NavigationFlow>(temp.get(nextFlow));
			}


			// 剩余步数较多且活动线程不足时，把后续分支交给新线程处理
			boolean shouldAdd = false;
			// With LongestStepNum 10 this holds only while flowStack has at most 3 entries, near
			// the root.
			if(CaseGenerator.LongestStepNum - flowStack.size()>6) {
				shouldAdd=true;
			}
			threadNumlock.readLock().lock();
			// Read once for the whole loop. This task stays counted until its run ends, so nowNum
			// is at least 1 here, and with ACTIVETHREADNUM at 1 every branch stays in this thread.
			int nowNum = activeNum;
			threadNumlock.readLock().unlock();
			for(int i=0;i<nextFlowList.size();i++) {
				// 这里是一个多线程环
				if(shouldAdd && nowNum < CaseGenerator.ACTIVETHREADNUM) {
					// A handed-off branch gets its own clones of the state and stacks and copies
					// of both lists, since this task keeps popping its own stacks after the loop.
					IFMLThreadForAuto thread = new IFMLThreadForAuto(nextFlowList.get(i),(StepState)newState.clone(),(Stack<NavigationFlow>)flowStack.clone(),
							(Stack<String>)XORStateStack.clone(),(Stack<Module>)moduleStack.clone(),inModule,
							new ArrayList<NavigationFlow>(tempList), new ArrayList<StepCarrier>(newCarrierList)) ;
					addThreadlock.lock();
					futures.add(executor.submit(thread));
					addThreadlock.unlock();
				}else{
					// Each sibling starts from the same newState; checkCarrierListZ3 clones it
					// before acting.
					getCandidateFlowZ3(newState, nextFlowList.get(i), tempList, newCarrierList);
				}
			}


			// Undoes the module flip made above before the stacks are unwound.
			if(nextFlow.isInoutModule()) {
				if(inModule != null) {
					inModule=null;
				}else {
					inModule=nextFlow.getToModule();
				}
			}

			// Pops the entries pushed for this flow; the new stack top is the module context from
			// before this flow, which inModule takes again.
			moduleStack.pop();
			flowStack.pop();
			XORStateStack.pop();
			inModule = moduleStack.peek();
		
		}
		
		private StateResult checkCarrierListZ3(StepState preState,NavigationFlow nextFlow,
				List<NavigationFlow> stepList,List<StepCarrier> carrierList) {
			// The Action follow-up matters here only for finding where the flow before nextFlow
			// sits.
			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			// 此处的Key需要特殊处理
			String key = nextFlow.getInterId()+"";
			boolean isOK=false;
			// Index of the flow before nextFlow: stepList ends with nextFlow, or with nextFlow and
			// its follow-up.
			int lengthNum = 0;
			if(extraFlow != null) {
				lengthNum = stepList.size()-3;
			}else {
				lengthNum = stepList.size()-2;
			}

			// With coverLength 1 the key is nextFlow's id. Otherwise earlier non-ActionEvent flows
			// are prepended until coverLength ids are in it, and isOK needs one more such flow:
			// for [A, B, C] and length 2, B gives 'B C' and A sets isOK; for [B, C] the key is
			// built but isOK stays false, so nothing is recorded.
			int CoverNum = 1;
			if(coverLength != 1) {
				for (int i = lengthNum; i >= 0; i--) {
					NavigationFlow tempFlow = stepList.get(i);
					if (stepList.get(i).getTriggerElement() instanceof ActionEvent) {
						continue;
					}
					if (CoverNum >= coverLength) {
						isOK = true;
						break;
					}
					key = tempFlow.getInterId() + " " + key;
					CoverNum++;
				}
			}else {
				isOK = true;
			}
			boolean updateResult=true;
			StepState newState = null;
			List<StepCarrier> newCarrierList = null;
			// Retries from a fresh clone while updateCoverMap reports a stale version; a failed
			// solve ends the step at once.
			do {
				// 注意，此处存在全连接问题，即可能可以
				newState = (StepState)preState.clone();
				newCarrierList=new ArrayList<StepCarrier>(carrierList);
				// 参数推算
				StepStateActResult actResult = newState.actNavigationFLowsWithZ3(nextFlow, stepList,newCarrierList);
				if(! actResult.isOK) {
					return new StateResult(false,null,null);
				}
				// Counts every successful solve, retries included.
				num++;// 用于计数
				if(isOK) {
					updateResult = updateCoverMap(key,actResult);
				}
			}while(!updateResult);
			
			// Returns the state and carriers of the last attempt.
			return new StateResult(true,newState,newCarrierList);
		}
		
		
	}
	
	//===================
	//    Inner Class
	//===================
	class IFMLThreadForAuto implements Runnable{
		
		/**
		 * The branch flow handed off by another task.
		 */
		private NavigationFlow nextFlow ;
		
		private List<NavigationFlow> stepList = null;
		
		private List<StepCarrier> carrierList = null;
		
		private Stack<NavigationFlow> flowStack = null;
		
		private Stack<String> XORStateStack = null;
		
		private Stack<Module> moduleStack = null;
		
		private Module inModule = null;
		
		private Stack<Integer> testStack= new Stack<Integer>();
		
		/**
		 * Clone of the handing task's state at the branch point; the stacks are clones too, so
		 * pushes and pops here stay local.
		 */
		private StepState startStepState = null;
		
		public IFMLThreadForAuto(NavigationFlow nextFlow, StepState startStepState, Stack<NavigationFlow> flowStack, Stack<String> XORStateStack,
				Stack<Module> moduleStack, Module inModule, List<NavigationFlow> stepList, List<StepCarrier> carrierList){
			threadNumlock.writeLock().lock();
			CaseGenerator.activeNum++;
			threadNumlock.writeLock().unlock();
			// 记录这次可能选择出来的边
			this.nextFlow = nextFlow;
			this.stepList = stepList;
			this.carrierList = carrierList;
			this.startStepState = startStepState;

			this.flowStack = flowStack;
			this.XORStateStack = XORStateStack;
			this.moduleStack = moduleStack;
			this.inModule = inModule;
			
		}
		
		@Override
		public void run() {
			String name = setThreadName();
			Thread.currentThread().setName(name);
			
			System.out.println("线程:"+name+":已经开始");
			// stepList already holds the prefix up to and including the handing task's flow, so
			// step limits and pair keys continue from there.
			getCandidateFlowZ3(startStepState,nextFlow,stepList,carrierList);
			// 把日期打印出来
            Date now = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String finishTime = dateFormat.format( now );
			System.out.println(name+"号线程的完成时间为:"+finishTime);
			threadNumlock.writeLock().lock();
			CaseGenerator.activeNum--;
			threadNumlock.writeLock().unlock();
		}
		
		
		/**
		 * 根据函数递归循环，提取出所有的组合
		 * @param nowState 状态片段对象
		 * @param nextFlow 本次要执行的边
		 */
		private void getCandidateFlowZ3(StepState nowState,NavigationFlow nextFlow, 
				List<NavigationFlow> stepList,List<StepCarrier> carrierList) {
			
			// The same step logic as IFMLThread, applied to this task's own copies.
			List<NavigationFlow> tempList = new ArrayList<NavigationFlow>(stepList);
			tempList.add(nextFlow);

			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			if(extraFlow!=null) {
				tempList.add(extraFlow);
			}
			
			// The length limit counts the prefix received from the handing task as well.
			if(tempList.size() > LongestStepNum) {//超过最大节点数目，直接结束
				return;
			}
			
			if(nextFlow.isInoutModule() ) {
				if(inModule!=null && inModule != nextFlow.getToModule()) {
					return;
				}
			}

			StateResult result = checkCarrierListZ3(nowState,nextFlow,tempList,carrierList);
			if(! result.isOK) {
				return;
			}
			StepState newState = result.newState;
			List<StepCarrier> newCarrierList = result.newCarriers;
			// 此处checkCarrierList的时候进入了条件。。。
			if(nextFlow.isInoutModule()) {
				if(inModule == null) {
					inModule = nextFlow.getToModule();
				}else {
					if(nextFlow.getToModule() != inModule) {
						return;
					}
					inModule=null;
				}
			}
			List<NavigationFlow> nextFlowList = null;
			

			// A back flow into a NullElement returns to an earlier screen on this task's cloned
			// stack.
			if(nextFlow.getTargetElement() instanceof NullElement) {
				if(backFlowList.contains(nextFlow)) {
					// back flow
					// 获取NullElement最近的一个不同于该flow的节点
					// 首先难理解的部分应该是这样一个特殊情况：一个页面的若干模块跳到另一个页面就行了
					ViewContainer backContainer = CaseGenerator.flowFromContainerList.get(nextFlow);
					boolean hasReturn=false;
					// An earlier back flow on the stack is passed over and leaves backContainer
					// unchanged.
					for(int i=flowStack.size()-1;i>=0;i--) {
						NavigationFlow tempFlow = flowStack.get(i);
						if(!backFlowList.contains(tempFlow)) {
							ViewContainer originContainer = CaseGenerator.flowToContainerList.get(tempFlow);
							// Windows are not used as return points.
							if(originContainer.isWindow()) {
								continue;
							}
							// 此时有可能处于不同的window
							boolean canReturn=false;
							if(backContainer!=originContainer) {
								canReturn=true;
							}else if(i!=0){
								// - 注意！此处加上条件 i!=0,原本是根据该模块取代，现在该为取代一个界面了。
								String preXORStr = XORStateStack.get(i);
								String nowXORStr = XORStateStack.get(i+1);
								if(!preXORStr.equals(nowXORStr)) {
									canReturn = true;
								}
							}
							if(canReturn) {
								hasReturn=true;
								String XORStr = XORStateStack.get(i+1);
								newState.setXORstateStr(XORStr);
								XORStateStack.push(XORStr);
								inModule = moduleStack.get(i+1);
								moduleStack.push(inModule);
								flowStack.push(nextFlow);
								
								// flowStack.get(i) is still the earlier flow, since the push only
								// added nextFlow on top.
								nextFlowList = new ArrayList<NavigationFlow>(CaseGenerator.nextFlowStaticList.get(XORStr).get(flowStack.get(i)));
								break;
							}
						}
					}
					// Resets to the bottom entries of the cloned stacks and restarts from the
					// starting flows.
					if(!hasReturn) {
						//全界面重新选择
						//先去掉栈中nextFlow的干扰
						inModule = moduleStack.get(0);
						XORStateStack.push(XORStateStack.get(0));
						moduleStack.push(inModule);
						flowStack.push(nextFlow);
						
						nextFlowList = new ArrayList<NavigationFlow>(firstNavigationFlowList);
					}
				}
			}else{
				// normal flow
				moduleStack.push(inModule);
				flowStack.push(nextFlow);
				// Looks up the next XOR state, then the flows visible after nextFlow in it; both
				// tables are keyed by the strings built in loopXORContainers.
				newState.setXORstateStr(CaseGenerator.visiableChangeList.get(newState.getXORstateStr()).get(nextFlow));
				XORStateStack.push(newState.getXORstateStr());
				Map<NavigationFlow,List<NavigationFlow>> temp = CaseGenerator.nextFlowStaticList.get(newState.getXORstateStr());
				nextFlowList = new ArrayList<NavigationFlow>(temp.get(nextFlow));
			}
			
			// 剩余步数较多且活动线程不足时，把后续分支交给新线程处理
			boolean shouldAdd = false;
			// Same depth rule as in IFMLThread: true only while at most 3 flows are on the stack.
			if(CaseGenerator.LongestStepNum - flowStack.size()>6) {
				shouldAdd=true;
			}
			threadNumlock.readLock().lock();
			int nowNum = activeNum;
			threadNumlock.readLock().unlock();
			for(int i=0;i<nextFlowList.size();i++) {
				// 这里是一个多线程环
				if(shouldAdd && nowNum < CaseGenerator.ACTIVETHREADNUM) {
					// Further hand-offs clone again, so no two tasks share a stack.
					IFMLThreadForAuto thread = new IFMLThreadForAuto(nextFlowList.get(i),(StepState)newState.clone(),(Stack<NavigationFlow>)flowStack.clone(),
							(Stack<String>)XORStateStack.clone(),(Stack<Module>)moduleStack.clone(),inModule,
							new ArrayList<NavigationFlow>(tempList), new ArrayList<StepCarrier>(newCarrierList)) ;
					addThreadlock.lock();
					futures.add(executor.submit(thread));
					addThreadlock.unlock();
				}else{
					getCandidateFlowZ3(newState, nextFlowList.get(i), tempList, newCarrierList);
				}
			}


			if(nextFlow.isInoutModule()) {
				if(inModule != null) {
					inModule=null;
				}else {
					inModule=nextFlow.getToModule();
				}
			}

			// Unwinds only what this call pushed; the cloned entries below stay in place until the
			// task ends.
			moduleStack.pop();
			flowStack.pop();
			XORStateStack.pop();
			inModule = moduleStack.peek();
		
		}
		
		/**
		 * Builds the same cover keys as in IFMLThread; since stepList includes the received
		 * prefix, a pair key can reach back across the hand-off.
		 */
		private StateResult checkCarrierListZ3(StepState preState,NavigationFlow nextFlow,
				List<NavigationFlow> stepList,List<StepCarrier> carrierList) {
			NavigationFlow extraFlow = ActionPair.get(nextFlow);
			// 此处的Key需要特殊处理
			String key = nextFlow.getInterId()+"";
			boolean isOK=false;
			int lengthNum = 0;
			if(extraFlow != null) {
				lengthNum = stepList.size()-3;
			}else {
				lengthNum = stepList.size()-2;
			}

			int CoverNum = 1;
			if(coverLength != 1) {
				for (int i = lengthNum; i >= 0; i--) {
					NavigationFlow tempFlow = stepList.get(i);
					if (stepList.get(i).getTriggerElement() instanceof ActionEvent) {
						continue;
					}
					if (CoverNum >= coverLength) {
						isOK = true;
						break;
					}
					key = tempFlow.getInterId() + " " + key;
					CoverNum++;
				}
			}else {
				isOK = true;
			}
			boolean updateResult=true;
			StepState newState = null;
			List<StepCarrier> newCarrierList = null;
			// Retried while updateCoverMap reports a stale version, exactly as in IFMLThread.
			do {
				// 注意，此处存在全连接问题，即可能可以
				newState = (StepState)preState.clone();
				newCarrierList=new ArrayList<StepCarrier>(carrierList);
				// 参数推算
				StepStateActResult actResult = newState.actNavigationFLowsWithZ3(nextFlow, stepList,newCarrierList);
				if(! actResult.isOK) {
					return new StateResult(false,null,null);
				}
				num++;// 用于计数
				if(isOK) {
					updateResult = updateCoverMap(key,actResult);
				}
			}while(!updateResult);
			
			return new StateResult(true,newState,newCarrierList);
		}
		
		
	}
	
	
	// 此处加锁
	private synchronized static String setThreadName() {
		// Static and synchronized, so every task gets a distinct number; the counter is never
		// reset, so numbers keep growing across runs.
		threadNum++;
		return "IFMLThread--"+threadNum;
	}
	
	/**
	 * Returns the static map built by initInputFlowMap in the latest run, or null before any run.
	 */
	public static Map<NavigationFlow, List<Field>> getInputFlowMap() {
		return inputFlowMap;
	}
}
