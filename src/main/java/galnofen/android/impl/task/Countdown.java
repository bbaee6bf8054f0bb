/*
 * Counts a value down by a fixed step per tick and reports, once per reset, that it has reached
 * zero or below. Callers tick() to step and then ask shouldFire(), which sets an exhausted flag
 * that only reset() clears; pause() and resume() gate tick() alone. A separate elapsed total grows
 * with every step taken.
 */
package galnofen.android.impl.task;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Countdown {
	
	private long value;
	private AtomicLong numberOfResets;
	private final long decrementValue;
	private AtomicBoolean exhausted;
	private long interval;
	private long elaspse;
	private boolean pause;
	
	/**
	 * The field starts at 0 and reset(value) then loads the real start, so a new countdown already
	 * shows one reset.
	 */
	public Countdown(long value, long decrementValue) {
		this.value = 0;
		this.numberOfResets = new AtomicLong(0);
		this.exhausted = new AtomicBoolean(false);
		this.decrementValue = decrementValue;
		this.interval = 0;
		this.elaspse = 0;
		this.pause = false;
		reset(value);
	}
	
	public Countdown(long time) {
		this(time, 1);
	}

	public boolean shouldFire() {
		boolean ret;
		if (this.value <= 0 && (exhausted.get()==false)){
			// exhausted exactly once
			exhausted.set(true);
			ret = true;
		}else{
			ret =false;
		}
		
		return ret;
	}
	
	public void pause(){
		pause = true;
	}
	
	public void resume(){
		pause = false;
	}

	public void tick() {
		if(!pause){
			value = this.next();
		}
	}
	
	public boolean isExhausted(){
		return exhausted.get();
	}
	
	/**
	 * Adds the step to the elapsed total but leaves value alone; only tick() stores the result, so
	 * a direct call moves elapsed without moving the countdown.
	 */
	public long next(){
		elaspse+=decrementValue;
		return value - decrementValue;
	}

	public void reset() {
		reset(interval);
	}

	public void reset(long value) {
		interval = value;
		this.value = value;
		numberOfResets.getAndIncrement();
		exhausted.set(false);
	}

	public long getInterval() {
		return interval;
	}
	
	protected long getNumberOfResets(){
		return numberOfResets.get();
	}
	
	protected void resetNumbersOfResets(){
		numberOfResets.set(0);
	}

	public long getElaspse() {
		return elaspse;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Countdown{");
		sb.append("value=");
		sb.append(value);
		sb.append(", numberOfResets=");
		sb.append(numberOfResets);
		sb.append(", exhausted=");
		sb.append(exhausted);
		sb.append(", decrementValue=");
		sb.append(decrementValue);
		sb.append(", interval=");
		sb.append(interval);
		sb.append(", elaspse=");
		sb.append(elaspse);
		sb.append(", pause=");
		sb.append(pause);
		sb.append("}");
		return sb.toString();
	}
	
	

}
