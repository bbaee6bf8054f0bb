package galnofen.android.impl.services;

/**
 * Counts the application's launches (Galnofen starts) and remembers the time
 * of the previous one.
 */
public class AppTracker {

    private static final String KEY_LAUNCH_COUNT = "launchCount";
    private static final String KEY_LAST_LAUNCH_TS = "lastLaunchTs";

    private final long launchCount;
    private final long lastLaunchTs;

    /**
     * Records this launch.
     */
    public AppTracker(CheckList checkList) {
        this.launchCount = parse(checkList.getTaskValue(KEY_LAUNCH_COUNT)) + 1;
        this.lastLaunchTs = parse(checkList.getTaskValue(KEY_LAST_LAUNCH_TS));
        checkList.updateTask(KEY_LAUNCH_COUNT, String.valueOf(launchCount));
        checkList.updateTask(KEY_LAST_LAUNCH_TS, String.valueOf(System.currentTimeMillis()));
    }

    private static long parse(String value) {
        try {
            return value != null ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the number of launches, this one included
     */
    public long getLaunchCount() {
        return launchCount;
    }

    /**
     * @return the time of the previous launch in milliseconds, 0 on the first launch
     */
    public long getLastLaunchTs() {
        return lastLaunchTs;
    }
}
