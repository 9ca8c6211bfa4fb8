/*
 * Base for tasks run as a Callable that yields a TaskState. It holds the current state and one
 * prebuilt state object per lifecycle step, each bound to this task. Subclasses switch among them
 * by assigning currentState or calling setState; the fields are final, so every task keeps the
 * same eight objects.
 */
package com.dalsavio.app.data.download;

import com.dalsavio.da.state.CommitState;
import com.dalsavio.da.state.CompleteState;
import com.dalsavio.da.state.FailedState;
import com.dalsavio.da.state.InterruptState;
import com.dalsavio.da.state.PausedState;
import com.dalsavio.da.state.RemoveState;
import com.dalsavio.da.state.StartState;
import com.dalsavio.da.state.StoppedState;
import com.dalsavio.da.state.TaskState;

import java.util.concurrent.Callable;

public abstract class TransactionBase extends AbstractTask implements Callable<TaskState> {
	/**
	 * Starts null; subclasses set it in their constructors.
	 */
	protected TaskState currentState;
	
	public final TaskState stateIdle = new StoppedState(this);
	public final TaskState stateStarting = new PausedState(this);
	public final TaskState stateDownloading = new StartState(this);
	public final TaskState stateInterrupted = new InterruptState(this);
	public final TaskState statePaused = new CompleteState(this);
	public final TaskState stateCompleted = new CommitState(this);
	public final TaskState stateCanceled = new FailedState(this);
	public final TaskState stateFailed = new RemoveState(this);

	public void setState(TaskState state) {
		currentState = state;
	}
	
	public TaskState getState() {
		return currentState;
	}
}
