/*
 * Reads test cases from the XML file at testPath and adds one public void method per case,
 * declared to throw Exception, to the TestCase class in the Spoon model. Each body opens with
 * fixed declarations and a one-second sleep, then emits every behavior's statement strings, each
 * followed by a screenshot call. testPath and genaction must be set before process runs; the delay
 * total summed over all cases is reported through genaction.
 */
package lorsanor.main;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import spoon.processing.AbstractManualProcessor;
import spoon.reflect.code.CtBlock;
import spoon.reflect.code.CtCodeSnippetStatement;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.ModifierKind;
import spoon.reflect.reference.CtTypeReference;

import testcasegenerator.popup.actions.GenAction;

/**
 * @ClassName AddTestCaseProcessor
 */
public class AddTestCaseProcessor extends AbstractManualProcessor{

	//测试用例xml文件路径
	public static String testPath = null;
	
	//包含Application成员变量的类名
	public static String launcherName = null;
	
	//应用包名
	public static String packageName = null;
	
	//生成测试用例的action
	public static GenAction genaction = null;
	
	
	public  void process(){
		//读取测试用例xml文件
		XMLReader reader = new XMLReader(testPath);
		// Each inner list is one test case; each UserBehavior supplies the statement strings for
		// one step.
		List<List<UserBehavior>> caseList = reader.getTestList();
		//从语法模版中找到TestCase类的声明
		CtClass testClass = this.getFactory().Class().get("TestCase");
		int index = 0;
		//延迟事件
		double totalSleepTime=0.0;
		// Zero-pads the case index to three digits, so index 7 yields the method testCase007 and
		// screenshot prefix 007.
		DecimalFormat nf = new DecimalFormat("000");
		CtMethod addedMethod = null;
		for(List<UserBehavior> oneList:caseList){
			//创建测试函数元素
			addedMethod = this.getFactory().Core().createMethod();
			addedMethod.setSimpleName("testCase"+nf.format(index));
			addedMethod.setVisibility(ModifierKind.PUBLIC);
			CtTypeReference type = this.getFactory().Core().createTypeReference();
			type.setSimpleName("void");
			addedMethod.setType(type);
			//设置函数需抛出的异常并写入Class中
			CtTypeReference throwStr = this.getFactory().Core().createTypeReference();
			throwStr.setSimpleName("Exception");
			Set throwSet = new HashSet<CtTypeReference>();
			throwSet.add(throwStr);
			addedMethod.setThrownTypes(throwSet);
			//创建函数体，一下为函数的通用声明
			CtBlock block = this.getFactory().Core().createBlock();
			CtCodeSnippetStatement initStatement = this.getFactory().Core().createCodeSnippetStatement();
			initStatement.setValue("View view = null");
			block.addStatement(initStatement);
			initStatement = this.getFactory().Core().createCodeSnippetStatement();
			initStatement.setValue("Activity act = null");
			block.addStatement(initStatement);
			initStatement = this.getFactory().Core().createCodeSnippetStatement();
			initStatement.setValue("float tempNum = 0");
			block.addStatement(initStatement);
			initStatement = this.getFactory().Core().createCodeSnippetStatement();
			initStatement.setValue("solo.sleep(1000)");
			block.addStatement(initStatement);
			//每次测试开始的时候都会默认暂停2s。
			totalSleepTime += 2;
			int order = 0;
			
			for(UserBehavior behavior : oneList){
				List<String> strList = behavior.getTestStr();
				//在每个操作后增加一条截图语句
				String takescreenshot = "solo.takeScreenshot(\""+nf.format(index)+"-"+order+"\")";
				order++;
				// Appends to the list returned by getTestStr, so the screenshot is the last
				// statement emitted for this behavior.
				strList.add(takescreenshot);
				for(int i=0;i<strList.size();i++){
					CtCodeSnippetStatement statement = this.getFactory().Core().createCodeSnippetStatement();
					statement.setValue(strList.get(i));
					
					//统计延迟事件
					if(strList.get(i)!=null){
					// The fixed sleep values are tested before the generic solo.sleep branch so
					// they never reach its substring parsing; a statement containing try counts as
					// two seconds.
					if(strList.get(i).contains("solo.sleep(1000)")){
						totalSleepTime += 1;
					}else if(strList.get(i).contains("solo.sleep(2000)")){
						totalSleepTime += 2;
						}else if(strList.get(i).contains("solo.sleep(500)")){
							totalSleepTime += 0.5;
						}else if (strList.get(i).contains("try")){
							totalSleepTime += 2;
						}else if(strList.get(i).contains("solo.sleep")){
							// Skips the 11 characters of solo.sleep( and drops the last four, so
							// solo.sleep(3000) yields 3 seconds; a value in another shape makes
							// parseInt throw NumberFormatException.
							String temp = strList.get(i).substring(11,strList.get(i).length()-4);
							System.out.println(temp);
							totalSleepTime += Integer.parseInt(temp);
							}
					}
					block.addStatement(statement);
					
				}
			}	
			addedMethod.setBody(block);
			testClass.addMethod(addedMethod);
			index++;
		}
		System.out.println("总延迟事件为："+totalSleepTime);
		genaction.addResult("总延迟事件为:"+totalSleepTime+"s");
	}
}
