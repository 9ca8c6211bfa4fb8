/*
 * Allows only remove, which sets stateCanceled, and commit, which sets stateStarting; the other
 * transitions throw StateException.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

public class InterruptState extends TaskState{

	public InterruptState(TransactionBase task) {
		super(task);
		stateId = 91;
	}
	
	@Override
	public void remove() {
		if(task != null)
			task.setState(task.stateCanceled);
	}
	
	@Override
	public void commit(){
		if(task != null)
			task.setState(task.stateStarting);
	}
	
	
}
