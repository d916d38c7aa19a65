/*
 * Select operation tagged SELECT that holds string descriptions of the target element, the range
 * to pick from, the choice and its type, plus an event type.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;
import lorsanor.main.RegularExpressionTranslator;

public class Select extends Operation {
	/**
	 * 被操作的元件str（即按钮:羽田 ）
	 */
	private String targetElementStr = null;
	
	/**
	 * 选择范围（即从0列表中挑选1项）
	 */
	private String range = null;
	
	/**
	 * 挑选那个（即0的结果是随机选择一项）
	 */
	private String choice = null;
	
	private String choiceType = null;

	private String eventType = null;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public Select(){
		super();
		this.type = OperationType.SELECT;
	}
	
	public String getTargetElementStr() {
		return targetElementStr;
	}

	public void setTargetElementStr(String targetElementStr) {
		this.targetElementStr = targetElementStr;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		// The choice passes through RegularExpressionTranslator.translateRegExp before it is
		// stored, so getChoice returns the translated form rather than the raw text, while the
		// other setters store their arguments unchanged.
		choice = RegularExpressionTranslator.translateRegExp(choice);
		this.choice = choice;
	}

	public String getChoiceType() {
		return choiceType;
	}

	public void setChoiceType(String choiceType) {
		this.choiceType = choiceType;
	}	
}
