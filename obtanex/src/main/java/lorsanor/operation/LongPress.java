/*
 * Long-press operation whose constructor converts a duration string to seconds, keeping 2 seconds
 * when the string is null or empty.
 */
package lorsanor.operation;

import lorsanor.androidenum.OperationType;

public class LongPress extends Operation {
	/**
	 * 长按持续的时间
	 */
	private float pressTime = 2.0f;
	
	public LongPress(String longPressInfo){
		super();
		this.type = OperationType.LONGPRESS;
		this.pressTime = dealwithLongPressInfo(longPressInfo);
	}
	
	/**
	 * 统一把长按的时间处理成float，单位是秒
	 */
	private float dealwithLongPressInfo(String longPressInfo){
		float finalResult = 2.0f;
		if(longPressInfo == null || "".equals(longPressInfo))
			return finalResult;
		// Text containing m splits into minutes and optional seconds, e.g. "1m30s" gives 1*60+30 =
		// 90, while "1m30" ignores the 30 because seconds need an s.
		if(longPressInfo.contains("m")){
			String[] temps = longPressInfo.split("m");
			float minute = Float.parseFloat(temps[0].trim());
			float second = 0.0f;
			if(temps.length > 1 && temps[1].contains("s")){
				second = Float.parseFloat(temps[1].replace("s", "").trim());
			}
			return minute * 60.0f + second;
		}else{
			// Otherwise a trailing s is dropped, so "45s" and "45" both give 45; non-numeric text
			// makes parseFloat throw NumberFormatException.
			if(longPressInfo.contains("s")){
				return Float.parseFloat(longPressInfo.replace("s", "").trim());
			}else{
				return Float.parseFloat(longPressInfo.trim());
			}
		}
	}

	public float getPressTime() {
		return pressTime;
	}

	public void setPressTime(float pressTime) {
		this.pressTime = pressTime;
	}
	
	
}
