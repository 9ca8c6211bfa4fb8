/*
 * Allows remove, commit and fail, which set stateCanceled, stateStarting and stateFailed;
 * interrupt, pause, complete and start throw StateException.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

public class StoppedState extends TaskState{

	public StoppedState(TransactionBase task) {
		super(task);
		stateId = 0;
	}
	
	@Override
	public void remove() {
		if(task != null)
			task.setState(task.stateCanceled);
	}

	@Override
	public void commit() {
		if(task != null)
			task.setState(task.stateStarting);
	}
	
	@Override
	public void fail(){
		if(task != null)
			task.setState(task.stateFailed);
	}
	
}
