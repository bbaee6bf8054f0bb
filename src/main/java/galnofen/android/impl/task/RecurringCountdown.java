/*
 * Countdown that reloads its interval right after firing, so it fires every interval and never
 * stays exhausted.
 */
package galnofen.android.impl.task;

public class RecurringCountdown extends Countdown {
	
	public RecurringCountdown(int time){
		super(time);
	}
	
	@Override
	public boolean shouldFire(){
		boolean ret = super.shouldFire();
		if(isExhausted()){
			this.reset();
		}
		return ret;
	}

}
