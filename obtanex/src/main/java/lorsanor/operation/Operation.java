package lorsanor.operation;

import lorsanor.androidenum.OperationType;

/**
 * Base of the operations a test step performs; the wait time (seconds) and the list choice are 0
 * unless the XML gives them.
 */
public abstract class Operation {

	protected OperationType type = OperationType.DEFAULT;
	private int waitTime = 0;
	private int choseList = 0;

	public OperationType getType() {
		return type;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public int getChoseList() {
		return choseList;
	}

	public void setChoseList(int choseList) {
		this.choseList = choseList;
	}
}
