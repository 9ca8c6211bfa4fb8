/*
 * Allows remove, interrupt, pause and start, which set stateCanceled, stateInterrupted,
 * statePaused and stateDownloading; commit, complete and fail throw StateException.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

public class PausedState extends TaskState{

	public PausedState(TransactionBase task) {
		super(task);
		stateId = 1;
	}
	
	@Override
	public void remove() {
		if(task != null)
			task.setState(task.stateCanceled);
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
	public void start(){
		if(task != null)
			task.setState(task.stateDownloading);
	}
		
}
