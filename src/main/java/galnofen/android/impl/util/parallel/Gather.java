package galnofen.android.impl.util.parallel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.Logger;

/**
 * Controller to manage the result from scatter and gather in the opposite way
 * 
 */
public class Gather {
	private static final Logger LOGGER = new Logger(Gather.class);
	final private int count;
	/**
	 * Tasks grouped by getGatherTaskClass; values and errors are looked up by that class.
	 */
	final private ConcurrentHashMap<Class, CopyOnWriteArraySet<GatherTask<?>>> tasks = new ConcurrentHashMap<Class, CopyOnWriteArraySet<GatherTask<?>>>();
	final private AtomicInteger done = new AtomicInteger(0);
	final private AtomicBoolean callbackFired = new AtomicBoolean(false);

	private volatile TimeoutException timeoutException;

	final private TimerTask timeoutTimerTask = new TimerTask() {
		@Override
		public void run() {
			timeout();
		}
	};

	final private CompleteListener<Gather, TimeoutException> completeListener;

	/**
	 * Gather task controller
	 * 
	 * @param tasks
	 *            ArrayList of gather tasks
	 * @param completeListener
	 *            Completion listener
	 */
	public Gather(ArrayList<GatherTask<?>> tasks,
			CompleteListener<Gather, TimeoutException> completeListener) {
		// count is the list size. Each entry must be a distinct task: a task completes once and
		// adds one to done, which must reach count.
		this.count = tasks.size();

		for (GatherTask<?> task : tasks)
			addGatherTask(task);

		this.completeListener = completeListener;
	}

	private boolean addGatherTask(GatherTask<?> task) {
		Class<?> keyClass = task.getGatherTaskClass();

		// putIfAbsent keeps the first set if two threads race here, so get below returns the
		// shared set.
		if (!tasks.containsKey(keyClass))
			tasks.putIfAbsent(keyClass, new CopyOnWriteArraySet<GatherTask<?>>());

		// Set before any task runs, because completion calls done on this Gather.
		task.setGather(this);

		return tasks.get(keyClass).add(task);
	}

	/**
	 * Schedule the timeout for the gather task
	 * 
	 * @param timer
	 *            Timer
	 * @param timeout
	 *            Timeout in milliseconds
	 */
	public void scheduleTimeout(Timer timer, long timeout) {
		timer.schedule(timeoutTimerTask, timeout);
	}

	/**
	 * Return the timeout timer task
	 * 
	 * @return Timeout timer task
	 */
	public TimerTask getTimeoutTimerTask() {
		return timeoutTimerTask;
	}

	/**
	 * Gather tasks is done or not?
	 * 
	 * @return a boolean
	 */
	public boolean isDone() {
		// Compares done to count without changing it. True once every task completed or timeout
		// forced done to count. With no tasks count is 0, yet the listener fires only from
		// timeout, since no task calls done.
		return done.compareAndSet(count, count);
	}

	/**
	 * check whether this class has any error
	 * 
	 * @param tClass
	 *            a class
	 * @return true if error occurs, otherwise false
	 */
	public boolean hasError(Class<?> tClass) {
		return getErrors(tClass).size() > 0;
	}

	/**
	 * get the first error according to the class
	 * 
	 * @param tClass
	 *            a class
	 * @return The first exception
	 */
	public Exception getError(Class<?> tClass) {
		// Throws IndexOutOfBoundsException when there is no error; check hasError first.
		return getErrors(tClass).get(0);
	}

	/**
	 * get the errors according to the class
	 * 
	 * @param clz
	 *            a class
	 * @return An arraylist including all the exceptions
	 */
	public ArrayList<Exception> getErrors(Class<?> clz) {
		ArrayList<Exception> exceptions = new ArrayList<Exception>();

		// The timeout error goes first, for every class, so getError returns it once the timeout
		// fired.
		if (timeoutException != null)
			exceptions.add(timeoutException);

		if (tasks.containsKey(clz)) {
			for (GatherTask<?> gatherTask : tasks.get(clz))
				try {
					// Only completed tasks count; a task still running adds nothing.
					if (gatherTask.isCompleted() && gatherTask.hasError())
						exceptions.add(gatherTask.getException());
				} catch (Exception e) {
					// catching errors caused by concurrency.
					LOGGER.w(e);
				}
		}

		return exceptions;
	}

	/**
	 * get the first value of a given class
	 * 
	 * @param tClass
	 *            a class
	 * @return The first value, or null if there is none
	 */
	public <T> T getValue(Class<T> tClass) {
		ArrayList<T> arr = getValues(tClass);
		// getValues skips nulls, so null here means no completed, error-free, non-null value.
		return arr.isEmpty() ? null : arr.get(0);
	}

	/**
	 * get values of a give class
	 * 
	 * @param tClass
	 *            a class
	 * @return An arraylist including all the specified values
	 */
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> getValues(Class<T> tClass) {
		ArrayList<T> retValue = new ArrayList<T>();

		if (tasks.containsKey(tClass)) {
			for (GatherTask<?> gatherTask : tasks.get(tClass))
				try {
					if (gatherTask.isCompleted() && !gatherTask.hasError()) {
						// Holds because tasks are keyed by getGatherTaskClass, which returns
						// Class<V>.
						T data = (T) gatherTask.getValue();
						if (data != null)
							retValue.add(data);
					}
				} catch (Exception e) {
					// catching errors caused by concurrency.
					LOGGER.w(e);
				}
		}

		return retValue;
	}

	/**
	 * Timeout method
	 */
	protected void timeout() {
		// Set before done is forced, so the listener receives it.
		timeoutException = new TimeoutException("Gather timeout.");

		done.set(count);
		callbackIfNeeded();
	}

	/**
	 * Done method
	 * 
	 * @param task
	 *            GatherTask
	 */
	protected void done(GatherTask<?> task) {
		if (task.isCompleted())
			done.addAndGet(1);

		callbackIfNeeded();
	}

	private void callbackIfNeeded() {
		if (isDone()) {
			// Cancelling stops a finished gather from timing out later.
			timeoutTimerTask.cancel();

			// getAndSet lets the listener fire once, even when the timeout and the last task race.
			if (!callbackFired.getAndSet(true))
				completeListener.onComplete(this, timeoutException);
		}
	}
}
