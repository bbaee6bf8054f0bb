/*
 * Drives all submitted tasks from a one-second timer: each tick advances every task's countdown,
 * drops tasks whose countdown is exhausted, and submits the rest to their executor when they fire.
 * Submissions and removals go through the Tasklist buffers, so they take effect on the next tick.
 */
package galnofen.android.impl.task;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.TaskException;
import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.util.Logger;

public class TaskRunner {

	private static final Logger log = Logger.getLogger(TaskRunner.class, "Task");

	private final Tasklist tasklist;
	private final TaskThreadpoolExecutor threadpool;
	private final ScheduledExecutorService timer;
	private final AtomicBoolean running = new AtomicBoolean(false);

	public TaskRunner(Tasklist tasklist, TaskThreadpoolExecutor threadpool, ScheduledExecutorService timer) {
		this.tasklist = tasklist;
		this.threadpool = threadpool;
		this.timer = timer;
		// The first tick runs with no delay, then one runs each second.
		this.timer.scheduleAtFixedRate(tick, 0, 1, TimeUnit.SECONDS);
		this.threadpool.setName("TaskRunner_DefaultPool");
	}

	public void run(Task task, TaskThreadpoolExecutor executor) throws TaskException {
		if (task.getCountdown() == null || executor == null) {
 		}else{
 			TaskExecution exec = new TaskExecution(executor, task);
			tasklist.add(exec);
 			exec.execute();
 		}
	}

	public void run(Task task) throws TaskException {
		if (task.getCountdown() == null) {
			throw ExceptionManager.newException(TaskException.class, "Countdown missing");
		} else {
			TaskExecution exec = new TaskExecution(threadpool, task);
			tasklist.add(exec);
			// Checks the countdown once right away, so a countdown that starts at zero fires at
			// submission rather than on the first tick.
			exec.execute();
		}
	}

	public Task remove(String taskId) {
		TaskExecution exec = tasklist.get(taskId);
		if(exec!=null){
			return tasklist.remove(taskId);
		}else{
			return null;
		}
	}

	public Task remove(Task task) {
		return tasklist.remove(task.getName());
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// A tick that starts while another is still walking the list returns without doing
			// anything.
			if (running.get() == false) {
				running.set(true);
				Iterator<TaskExecution> it = tasklist.iterator();
				while (it.hasNext()) {
					TaskExecution exe = it.next();
					try {
						exe.update();
						// For a plain countdown this order costs one extra tick: the tick that
						// fires leaves it exhausted, and the next tick's isFinished() removes it.
						// A RecurringCountdown resets inside shouldFire(), so it does not become
						// finished this way.
						if (exe.isFinished()) {
							log.d("task finished removing task %s", exe.getName());
							if(exe.getName().equals("api:noptimer")){
								log.e("Why is this nop removed");
							}
							tasklist.remove(exe);
						} else {
							exe.execute();
						}
					} catch (RuntimeException e) {
						log.e(e);
					}
				}
				running.set(false);
			}
		}
	};

	public TaskThreadpoolExecutor getThreadpoolExecutor(){
		return threadpool;
	}

}
