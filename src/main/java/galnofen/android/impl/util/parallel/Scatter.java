package galnofen.android.impl.util.parallel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.impl.util.CompleteListener;

/**
 * Sender to send the gather task to be executed in parallel and gather in
 * synchronized way, it executes GatherTask
 * 
 */
public class Scatter {
	final private ThreadPoolExecutor threadPoolExecutor;
	final private ArrayList<GatherTask<?>> tasks;
	final private Timer timer;
	/**
	 * Flips once. After the first execute, add drops tasks and execute returns null.
	 */
	private AtomicBoolean executing = new AtomicBoolean(false);

	/**
	 * Scatter
	 * 
	 * @param tasks
	 *            Arraylist of GatherTask
	 * @param threadPoolExecutor
	 *            ThreadPoolExecutor
	 * @param timer
	 *            Timer
	 */
	public Scatter(ArrayList<GatherTask<?>> tasks,
			ThreadPoolExecutor threadPoolExecutor, Timer timer) {
		this.tasks = tasks;
		this.threadPoolExecutor = threadPoolExecutor;
		this.timer = timer;
	}

	/**
	 * Scatter
	 * 
	 * @param threadPoolExecutor
	 *            Thread pool executor
	 * @param timer
	 *            Timer
	 */
	public Scatter(ThreadPoolExecutor threadPoolExecutor, Timer timer) {
		this(new ArrayList<GatherTask<?>>(), threadPoolExecutor, timer);
	}

	/**
	 * Scatter
	 * 
	 * @param threadPoolExecutor
	 *            Thread pool executor
	 */
	public Scatter(ThreadPoolExecutor threadPoolExecutor) {
		// No timer, so only the untimed execute may be used.
		this(new ArrayList<GatherTask<?>>(), threadPoolExecutor, null);
	}

	/**
	 * Scatter
	 * 
	 * @param timer
	 *            Timer
	 */
	public Scatter(Timer timer) {
		// No executor: tasks run one after another on the calling thread.
		this(new ArrayList<GatherTask<?>>(), null, timer);
	}

	/**
	 * Scatter
	 */
	public Scatter() {
		this(new ArrayList<GatherTask<?>>(), null, null);
	}

	/**
	 * add to arraylist
	 * 
	 * @param task
	 *            a gather task
	 */
	public void add(GatherTask<?> task) {
		if (!executing.get())
			tasks.add(task);
	}

	/**
	 * Execute and return a gather
	 * 
	 * @param gatherCompleteListener
	 *            Gather complete listener
	 * @param timeout
	 *            Timeout
	 * @param timeUnit
	 *            Time unit
	 * @return A gather
	 */
	public Gather execute(
			CompleteListener<Gather, TimeoutException> gatherCompleteListener,
			long timeout, TimeUnit timeUnit) {
		Gather gather = null;

		// A second call starts nothing and returns null.
		if (!executing.getAndSet(true)) {
			gather = new Gather(tasks, gatherCompleteListener);
			// Needs a non-null timer. Scheduling must come before running tasks: the last
			// completion cancels the timer task, and Timer refuses a cancelled task. E.g. 5
			// SECONDS becomes 5000 ms.
			gather.scheduleTimeout(timer, timeUnit.toMillis(timeout));

			executeGatherTasks(tasks, gather);
		}

		return gather;
	}

	/**
	 * Execute and return a gather
	 * 
	 * @param gatherCompleteListener
	 *            Gather complete listener
	 * @return A gather
	 */
	public Gather execute(
			CompleteListener<Gather, TimeoutException> gatherCompleteListener) {
		Gather gather = null;

		if (!executing.getAndSet(true)) {
			// Without a timeout the listener fires only when every task completes; with no tasks
			// it never fires.
			gather = new Gather(tasks, gatherCompleteListener);

			executeGatherTasks(tasks, gather);
		}

		return gather;
	}

	private void executeGatherTasks(ArrayList<GatherTask<?>> tasks,
			Gather gather) {
		for (GatherTask<?> task : tasks)
			executeGatherTask(task);
	}

	private void executeGatherTask(GatherTask<?> task) {
		// Inline runs may complete the gather and fire the listener before execute returns.
		if (threadPoolExecutor == null)
			task.run();
		else
			threadPoolExecutor.execute(task);
	}
}
