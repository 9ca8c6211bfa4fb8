package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

/**
 * Allows remove, commit and interrupt, and interrupt moves to stateInterrupted. start, pause, complete
 * and fail throw.
 */
public class CompleteState extends TaskState{

	public CompleteState(TransactionBase task) {
		super(task);
		stateId = 820;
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
	
	@Override
	public void interrupt(){
		if(task != null)
			task.setState(task.stateInterrupted);
	}

}
