/*
 * Binds a task to the executor that runs it, forwarding ticks and queries to the task.
 */
package galnofen.android.impl.task;

import java.util.concurrent.ExecutorService;

import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.util.Logger;

public class TaskExecution {
	
	private static final Logger LOGGER = new Logger(TaskExecution.class);
	
	private final TaskThreadpoolExecutor executor;
	private final Task task;
	
	public TaskExecution(TaskThreadpoolExecutor executor, Task task){
		this.executor = executor;
		this.task = task;
	}
	
	public ExecutorService getExecutor(){
		return executor;
	}
	
	public Task getTask(){
		return task;
	}
	
	public void update(){
		task.update();
	}
	
	public String getName(){
		return task.getName();
	}
	
	public boolean isFinished(){
		return task.isFinished();
	}
	
	/**
	 * shouldFire() consumes the countdown's single fire, so repeated calls in one cycle submit the
	 * task at most once; submission and logging happen only when it fires.
	 */
	public void execute(){
		if(task.getCountdown().shouldFire()){
			executor.execute(task);
			LOGGER.d("task: %s, %s executed with executor: %s", task.getName(), task, executor);
		}
	}

}
