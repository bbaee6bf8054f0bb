package galnofen.android;

/**
 * Launch statistics of the application, handed to
 * {@link AppLifecycleCallback#onAppLaunch(AppLaunchInfo)}.
 */
public abstract class AppLaunchInfo {

    private final long previousLaunchTime;
    private final long totalLaunches;
    private final boolean previousSessionCrashed;

    protected AppLaunchInfo(long previousLaunchTime, long totalLaunches, boolean isPreviousSessionCrashed) {
        this.previousLaunchTime = previousLaunchTime;
        this.totalLaunches = totalLaunches;
        this.previousSessionCrashed = isPreviousSessionCrashed;
    }

    /**
     * @return the time of the previous launch in milliseconds, 0 on the first launch
     */
    public long getPreviousLaunchTime() {
        return previousLaunchTime;
    }

    /**
     * @return the number of launches, this one included
     */
    public long getTotalLaunches() {
        return totalLaunches;
    }

    public boolean isPreviousSessionCrashed() {
        return previousSessionCrashed;
    }
}
