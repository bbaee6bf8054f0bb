package galnofen.android.impl.util.parallel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task used in combination with scatter to execute job in parallel and being
 * gathered later on
 * 
 */
public abstract class GatherTask<V> implements Runnable {
	private Exception exception;
	private AtomicBoolean completed = new AtomicBoolean(false);
	private V value;
	private AtomicBoolean started = new AtomicBoolean(false);
	private Gather gather;

	/**
	 * Task is completed yet?
	 * 
	 * @return boolean
	 */
	public boolean isCompleted() {
		return completed.get();
	}

	/**
	 * Task is started yet?
	 * 
	 * @return boolean
	 */
	public boolean isStarted() {
		return started.get();
	}

	protected void setGather(Gather gather) {
		this.gather = gather;
	}

	/**
	 * Get the value from gather task
	 * 
	 * @return Value
	 */
	public V getValue() {
		return value;
	}

	@Override
	public void run() {
		// A task handed to run twice executes only once.
		if (!started.getAndSet(true)) {
			try {
				execute();
			} catch (Exception e) {
				// A thrown exception completes the task with that error, unless setValue or
				// setException already ran.
				setException(e);
			}
		}
	}

	/**
	 * Set value for gather task
	 * 
	 * @param value
	 *            Value
	 */
	public void setValue(V value) {
		// The first of setValue and setException wins; later calls are ignored.
		if (!completed.getAndSet(true)) {
			this.value = value;

			// Needs setGather, done by the Gather constructor, before the task completes.
			gather.done(this);
		}
	}

	/**
	 * Has error
	 * 
	 * @return True - has error
	 */
	public boolean hasError() {
		return exception != null;
	}

	/**
	 * Get exception
	 * 
	 * @return Exception
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Set exception
	 * 
	 * @param exception
	 *            Exception
	 */
	public void setException(Exception exception) {
		if (!completed.getAndSet(true)) {
			this.exception = exception;

			gather.done(this);
		}
	}

	/**
	 * Execute task
	 * 
	 * @throws Exception
	 */
	public abstract void execute() throws Exception;

	/**
	 * Key under which Gather groups this result; getValue and getErrors take this class.
	 */
	public abstract Class<V> getGatherTaskClass();
}
