package galnofen.android;

/**
 * Told when the application is launched and when it enters the foreground or the background.
 */
public interface AppLifecycleCallback extends Callback {

    void onAppLaunch(AppLaunchInfo info);

    void onAppEnterForeground();

    void onAppEnterBackground();
}
