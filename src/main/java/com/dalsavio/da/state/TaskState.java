/*
 * The base for download task states. Each transition method throws StateException with the
 * concrete class name unless a subclass overrides it. The overrides switch the owning
 * TransactionBase to one of its state objects through setState. Each subclass constructor sets
 * stateId.
 */
package com.dalsavio.da.state;

import com.dalsavio.app.data.download.TransactionBase;

public abstract class TaskState{
	protected TransactionBase task;
	/**
	 * Volatile, so a reader on another thread sees the value the constructor wrote.
	 */
	protected volatile int stateId;
	
	/**
	 * task may be null; the subclasses skip setState in that case.
	 */
	public TaskState(TransactionBase task){
		this.task = task;
	}
	public void remove() {
		throw new StateException(getClass().getName() +" can't be removed!");
	}
	
	public void commit() {
		throw new StateException(getClass().getName() +" can't be commited!");
	}
	
	public void interrupt(){
		throw new StateException(getClass().getName() +" can't be interrupted!");
	}
	
	public void pause(){
		throw new StateException(getClass().getName() +" can't be paused!");
	}
	
	public void complete(){
		throw new StateException(getClass().getName() +" can't be completed!");
	}
	
	public void fail(){
		throw new StateException(getClass().getName() +" can't be failed!");
	}
			
	public void start(){
		throw new StateException(getClass().getName() +" can't be started!");
	}
	
	public int getStateId(){
		return stateId;
	}
}
