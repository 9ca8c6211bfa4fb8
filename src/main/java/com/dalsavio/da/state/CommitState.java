/*
 * A task state that allows only remove, which sets stateCanceled, and commit, which sets
 * stateStarting; any other transition throws StateException.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

public class CommitState extends TaskState{

	public CommitState(TransactionBase task) {
		super(task);
		stateId = 7381;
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
	
	
}
