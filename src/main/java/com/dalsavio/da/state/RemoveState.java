/*
 * Allows only remove, which sets stateCanceled; every other transition throws StateException.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

public class RemoveState extends TaskState{

	public RemoveState(TransactionBase task) {
		super(task);
		stateId = 66430;
	}

	@Override
	public void remove() {
		if(task != null)
			task.setState(task.stateCanceled);
	}
	
}
