/*
 * The active task state: remove sets stateCanceled, commit goes back to stateStarting, and
 * complete and fail set stateCompleted and stateFailed. Like the other states, it does nothing
 * when its task is null.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

/**
 * Accepts every transition except start, which throws. pause sets statePaused, while interrupt
 * sets stateInterrupted.
 */
public class StartState extends TaskState{

	public StartState(TransactionBase task) {
		super(task);
		stateId = 10;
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
	public void interrupt(){
		if(task != null)
			task.setState(task.stateInterrupted);
	}
	
	@Override
	public void pause(){
		if(task != null)
			task.setState(task.statePaused);
	}
	
	@Override
	public void complete(){
		if(task != null)
			task.setState(task.stateCompleted);
	}
	
	@Override
	public void fail(){
		if(task != null)
			task.setState(task.stateFailed);
	}
		
	
}
