/*
 * No transition is overridden, so every call throws StateException.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

public class FailedState extends TaskState{
	
	public FailedState(TransactionBase task) {
		super(task);
		stateId = 597871;
	}

}
