/*
 * Base for a named unit of work paired with a countdown that decides when it fires; subclasses
 * supply the name and the work in execute(). run() skips execute() while the running flag is
 * already set, and clears the flag even when execute() throws.
 */
package galnofen.android.impl.task;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Task implements Runnable {

	private final AtomicReference<Countdown> countdown;
	private AtomicBoolean running = new AtomicBoolean(false);

	public Task(Countdown countdown) {
		this.countdown = new AtomicReference<Countdown>(countdown);
	}

	public Task() {
		this(new Countdown(0));
	}

	public Countdown getCountdown() {
		return countdown.get();
	}

	public void update() {
		countdown.get().tick();
	}

	public abstract String getName();

	public boolean isFinished() {
		return countdown.get().isExhausted();
	}

	public boolean isRunning() {
		return running.get();
	}

	@Override
	public void run() {
		if (isRunning() == false) {
			running.set(true);
			try {
				execute();
			} finally {
				running.set(false);
			}
		}
	}

	abstract protected void execute();

}
