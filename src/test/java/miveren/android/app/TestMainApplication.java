package miveren.android.app;

import android.app.Application;

import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: Robolectric gives the app no native library folder,
 * so SoLoader (called by Fresco.initialize) is put in test mode before the real onCreate runs.
 */
public class TestMainApplication extends Application {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
