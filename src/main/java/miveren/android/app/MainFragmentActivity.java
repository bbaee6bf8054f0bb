/*
 * Hosts the main three-tab screen and controls how many reads are allowed. onCreate registers
 * config, takeover, banner ad and purchase callbacks with Callbacks, and registers this activity
 * with Whatsbooks, whose onRead call each read must pass. onRead counts reads in
 * SharedPreferences, starts a timed cooldown (shown by CountdownActivity) once readLimit is
 * reached while ads are on, and asks for a rating every PROMPT_RATE_LINES total reads. One local
 * broadcast receiver switches to the titles tab or turns ads off. The static fields outlive each
 * instance and are shared by every instance in the process.
 */
package miveren.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import galnofen.android.Callbacks;
import galnofen.android.DetectEnvarsCargoChangeCallback;
import galnofen.android.LifecycleHooks;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEvents;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.impl.ui.Dimension;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

import org.json.JSONObject;

import miveren.android.app.adapters.MainFragmentPagerAdapter;
import miveren.android.sdk.MiverenCallback;
import miveren.android.sdk.MiverenReadCallback;
import miveren.android.sdk.Whatsbooks;
import miveren.android.sdk.models.Book;

public class MainFragmentActivity extends AppCompatActivity implements MiverenCallback, MiverenReadCallback {

    private static final String CURRENT_BOOK_KEY = "current_book";
    private static final String CURRENT_READ_COUNT_KEY = "current_read_count";
    /**
     * Reads allowed before a cooldown starts; -1 means no limit in onRead. The default is replaced
     * whenever EnvarsCargoChangeCallbackImpl receives config.
     */
    private static int readLimit = 100;
    /**
     * Cooldown length in milliseconds: 40 * 60 * 1000 = 2,400,000 ms, or 40 minutes.
     */
    private static long cooldownTime = 40 * 60 * 1000;
    /**
     * Interval of the rating prompt in total reads, so the dialog can appear at 500, 1000, 1500
     * and so on.
     */
    private static int PROMPT_RATE_LINES = 500;
    private Book currentBook;
    /**
     * Reads done in the open book. It starts as content count minus unread count and grows by one
     * for each allowed read.
     */
    private int currentBookReadCount;
    /**
     * Static, so it keeps its value across activity instances. It is reloaded from preferences in
     * onCreate and changed by the no-ads broadcast.
     */
    private static boolean isNoAds = false;
    /**
     * Static, so "banner_shown" and "banner_clicked" are each reported at most once per process.
     */
    private static boolean isBannerShownReported = false;
    private static boolean isBannerClickReported = false;
    /**
     * Preference keys are filled from string resources in onCreate, so onRead and
     * onFinishInitialization depend on onCreate having run first.
     */
    private static String KEY_READ_COUNT;
    private static String KEY_CD_END_TIME;
    private static String KEY_TOTAL_READ_COUNT;
    private static String KEY_HAS_RATED_APP;
    private LinearLayout loadingView;
    private FrameLayout bannerView;
    private ViewPager viewPager;
    /**
     * Only the first loadBannerAds call in a process delays its event by 5 seconds.
     */
    private static boolean isFirstLaunch = true;
    private static boolean isRated = false;

    /**
     * These indices must match the page order of MainFragmentPagerAdapter. They drive both the tab
     * analytics events and the tab icons.
     */
    private static final int AUTHORS_TAB_INDEX = 0;
    private static final int TITLES_TAB_INDEX = 1;
    private static final int SHOP_TAB_INDEX = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get Shared-Preference key
        KEY_READ_COUNT = getString(R.string.shared_pref_read_count_key);
        KEY_CD_END_TIME = getString(R.string.shared_pref_countdown_endtime_key);
        KEY_TOTAL_READ_COUNT = getString(R.string.shared_pref_total_read_count_key);
        KEY_HAS_RATED_APP = getString(R.string.shared_pref_has_rated_app_key);
        // The same private preference file is reopened by name in onRead, onFinishInitialization
        // and getLocale.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);

        // Life-Cycle Hooks of Galnofen //
        LifecycleHooks.onCreate(this, savedInstanceState);

        // Galnofen-Initial-Read-Limit and Cooldown Time //
        Callbacks.set(new EnvarsCargoChangeCallbackImpl());

        // take-over init //
        Callbacks.set(new TakeoverCallbackImpl(this));

        // ad-banner init //
        if (!isNoAds) {
            // isNoAds still holds its static value from any earlier instance here (false in a
            // fresh process), because the stored preference is read only further down.
            Callbacks.set(new BannerAdCallbackImpl());
        }

        // purchase init //
        Callbacks.set(new PurchaseCallbacksImpl(this));

        // Add Miveren Callback //
        Whatsbooks.getInstance().addCallback(this);
        // This activity is both the general and the read callback. onDestroy removes both
        // registrations.
        Whatsbooks.getInstance().setReadCallback(this);

        // tab views //
        MainFragmentPagerAdapter pagerAdapter = new MainFragmentPagerAdapter(this, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Only page selection matters: each selected tab reports one analytics event.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case AUTHORS_TAB_INDEX:
                        AppEvents.report("tab_authors", MainFragmentActivity.this).execute();
                        break;
                    case TITLES_TAB_INDEX:
                        AppEvents.report("tab_titles", MainFragmentActivity.this).execute();
                        break;
                    case SHOP_TAB_INDEX:
                        AppEvents.report("tab_shop", MainFragmentActivity.this).execute();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so the icon loop below covers
        // exactly those tabs. Any tab past index 2 gets no icon.
        tabLayout.setupWithViewPager(viewPager);
        // icons //
        for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            switch (tabIndex) {
                case AUTHORS_TAB_INDEX:
                    tab.setIcon(R.drawable.ic_list);
                    break;
                case TITLES_TAB_INDEX:
                    tab.setIcon(R.drawable.ic_group);
                    break;
                case SHOP_TAB_INDEX:
                    tab.setIcon(R.drawable.ic_settings);
            }
        }


        // Local Broadcast to show titles of a particular author //
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(getString(R.string.broadcast_author_filter_intent_key)));
        // Local Broadcast for a change in is_no_ads //
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(getString(R.string.broadcast_no_ads_intent_key)));

        // restore the isNoAds parameter //
        isNoAds = sharedPref.getBoolean(getString(R.string.shared_pref_is_no_ads_key), false);
        // A stored rating flag stops the rate prompt in onRead for good.
        isRated = sharedPref.getBoolean(KEY_HAS_RATED_APP, false);

        // Restore previous state //
        if (savedInstanceState != null) {
            // restore the cached current book //
            Parcelable parcel = savedInstanceState.getParcelable(CURRENT_BOOK_KEY);
            // The read count falls back to the book's own progress when it was not saved. For
            // example, 20 contents with 5 unread gives 15.
            if (parcel != null && parcel instanceof Book) {
                currentBook = (Book) parcel;
                currentBookReadCount = savedInstanceState.getInt(CURRENT_READ_COUNT_KEY, currentBook.getContentCount() - currentBook.getUnreadCount());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Galnofen lifecycle hooks //
        LifecycleHooks.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Life-Cycle Hooks of Galnofen //
        LifecycleHooks.onResume(this);
        // take-over callback back from the countdown //
        Callbacks.set(new TakeoverCallbackImpl(this));
        // Banner ad //
        if (!isNoAds) {
            // Padding the footer for ad banner //
            LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_content_container);
            // Converts 50 dp to pixels, rounding to the nearest pixel. At density 2.0 this is
            // 100.5, cast to 100; at density 1.5 it is 75.5, cast to 75. The padding keeps content
            // above the bottom banner.
            float scale = getResources().getDisplayMetrics().density;
            int dpAsPixels = (int) (50 * scale + 0.5f);
            mainContainer.setPadding(0, 0, 0, dpAsPixels);

            // Runs on every resume while ads are on. The first call in a process is delayed inside
            // loadBannerAds.
            loadBannerAds();
        }
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Galnofen lifecycle hooks //
        LifecycleHooks.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unregister local broadcast receiver //
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Galnofen lifecycle hooks //
        LifecycleHooks.onDestroy(this);
        // Remove read callback //
        Whatsbooks.getInstance().removeReadCallback(this);
        Whatsbooks.getInstance().removeCallback(this);
        // Miveren finish //
        Whatsbooks.getInstance().finish();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // LifecycleHooks gets the first chance at the back press. The quit dialog appears only
        // when it returns false.
        if (!LifecycleHooks.onBackPressed(this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.quit_app_dialog_title)
                    .setMessage( R.string.quit_app_dialog_message)
                    .setPositiveButton(R.string.quit_app_dialog_positive_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Only the positive button ends the activity; the negative button just
                            // closes the dialog.
                            MainFragmentActivity.this.finish();
                        }
                    })
                    ;

            builder.setNegativeButton(R.string.quit_app_dialog_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are forwarded so LifecycleHooks can handle results from screens it
        // launched.
        LifecycleHooks.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Receives remote config as JSON. A missing key restores the built-in default (100 reads or 40
     * minutes), not the previous value.
     */
    private class EnvarsCargoChangeCallbackImpl implements DetectEnvarsCargoChangeCallback {
        @Override
        public void onDetectEnvarsCargoChange(JSONObject jsonObject) {
            readLimit = jsonObject.optInt(getString(R.string.envars_cargo_read_limit), 100);
            cooldownTime = jsonObject.optLong(getString(R.string.envars_cargo_cooldown_time), 40 * 60 * 1000);
        }
    }

    /**
     * Covers each takeover request with a loading overlay from start to end. A response is shown
     * only if the user has not closed the overlay.
     */
    private class TakeoverCallbackImpl implements TakeoverCallback {
        private Activity activity;

        TakeoverCallbackImpl(Activity takeoverActivity) {
            this.activity = takeoverActivity;
        }


        @Override
        public void onStartTakeoverRequest(TakeoverEvent takeoverEvent) {
            takeoverEvent.setActivity(activity);
            showLoadingView(activity);
        }

        @Override
        public void onLoadTakeover(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
            // if loading view is still active, the user has not cancelled the take-over
            if (loadingView != null) {
                // The overlay's cancel button sets loadingView to null through closeLoadingView,
                // so a takeover that loads after the user cancelled is not shown.
                takeoverResponse.showBuiltInView();
            }
        }

        @Override
        public void onDismissTakeover(TakeoverEvent takeoverEvent) {
        }

        @Override
        public void onFailTakeover(TakeoverEvent takeoverEvent, GalnofenException exception) {
        }

        @Override
        public void onEndTakeoverRequest(TakeoverEvent takeoverEvent) {
            // Runs at the end of every request, whether it succeeded or failed. closeLoadingView
            // does nothing if the overlay is already gone.
            MainFragmentActivity.this.closeLoadingView();
        }
    }

    private class BannerAdCallbackImpl implements BannerAdCallback {
        @Override
        public void onInitBannerAd(BannerAdEvent bannerAdEvent) {
            DisplayMetrics metrics = MainFragmentActivity.this.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            // Requests a banner as wide as the screen in pixels and 50 high.
            bannerAdEvent.setBannerSize(new Dimension(screenWidth, 50));
        }

        @Override
        public void onLoadBannerAd(BannerAdEvent bannerAdEvent, BannerAdResponse bannerAdResponse) {
            if (!isNoAds) {

                final CoordinatorLayout view = (CoordinatorLayout) findViewById(R.id.main_layout);
                // The container is reused, and its old ad views are removed, so only the newly
                // loaded ad is shown.
                if (bannerView != null) {
                    bannerView.removeAllViews();
                } else {
                    // Watches taps on the banner without consuming them, so a click can be
                    // reported while the ad view still handles the touch.
                    bannerView = new FrameLayout(MainFragmentActivity.this) {

                        float oldX = 0, newX = 0;
                        float oldY = 0, newY = 0;
                        public float sens = 15;

                        @Override
                        public boolean onInterceptTouchEvent(MotionEvent ev) {
                            if (ev.getAction() == MotionEvent.ACTION_UP) {
                                newX = ev.getX();
                                newY = ev.getY();

                                // A tap counts as a click when down and up are within 15 px on
                                // both axes. Down at (100,40) and up at (110,45) differ by 10 and
                                // 5, so this is a click; up at (130,45) differs by 30, so it is
                                // not.
                                if ((Math.abs(oldX - newX) < sens) && (Math.abs(oldY - newY) < sens)) {
                                    // ad clicked
                                    if (!isBannerClickReported) {
                                        AppEvents.report("banner_clicked", MainFragmentActivity.this).execute();
                                        isBannerClickReported = true;
                                    }
                                }

                                // Positions are cleared after each up event, so the next gesture
                                // starts from a fresh down position.
                                oldX = newX = oldY = newY = 0;

                            } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                                oldX = ev.getX();
                                oldY = ev.getY();
                            }
                            // Returning the default result leaves touch delivery to the ad view
                            // unchanged.
                            return super.onInterceptTouchEvent(ev);
                        }
                    };
                    CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Bottom gravity pins the banner under the 50 dp bottom padding added in
                    // onResume.
                    layoutParams.gravity = Gravity.BOTTOM;
                    bannerView.setLayoutParams(layoutParams);
                    view.addView(bannerView);
                }

                bannerView.addView(bannerAdResponse.getBannerAdView());

                if (!isBannerShownReported) {
                    AppEvents.report("banner_shown", MainFragmentActivity.this).execute();
                    isBannerShownReported = true;
                }
            }
        }

        @Override
        public void onDismissBannerAd(BannerAdEvent bannerAdEvent) {
        }

        @Override
        public void onFailBannerAd(BannerAdEvent bannerAdEvent, GalnofenException e) {
            // retry loading the banner later
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBannerAds();
                }
            }, 10 * 1000);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // A down touch outside the focused text field removes its focus and hides the soft
        // keyboard. The event is still dispatched normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is saved only while a book is open; onCreate reads both values back.
        if (currentBook != null) {
            outState.putParcelable(CURRENT_BOOK_KEY, currentBook);
            outState.putInt(CURRENT_READ_COUNT_KEY, currentBookReadCount);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void loadBannerAds() {
        // On the first call in a process, "banner_ads" is reported after a 5-second delay; every
        // later call reports it at once.
        if (isFirstLaunch) {
            isFirstLaunch = false;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppEvents.report("banner_ads", MainFragmentActivity.this).execute();
                }
            }, 5000);
        } else {
            AppEvents.report("banner_ads", MainFragmentActivity.this).execute();
        }
    }

    /**
     * One receiver serves both filters. The author-name extra tells an author broadcast from a
     * no-ads broadcast.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String authorName = intent.getStringExtra(getString(R.string.broadcast_author_filter_name_key));
            if (authorName != null) {
                // Only the tab switch happens here; the author name itself is not used in this
                // activity.
                viewPager.setCurrentItem(TITLES_TAB_INDEX, true);
            } else {
                // Any broadcast without an author name is taken as a no-ads change. A missing flag
                // reads as false, which leaves ads on.
                isNoAds = intent.getBooleanExtra(getString(R.string.broadcast_is_no_ads_key), false);
                if (isNoAds) {
                    // Turning ads off removes the banner callback, detaches and drops the banner
                    // container, and clears the bottom padding added in onResume.
                    Callbacks.remove(BannerAdCallback.class);

                    if (bannerView != null) {
                        CoordinatorLayout view = (CoordinatorLayout) findViewById(R.id.main_layout);
                        bannerView.removeAllViews();
                        view.removeView(bannerView);
                        bannerView = null;
                    }

                    LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_content_container);
                    mainContainer.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

    /* Miveren read callback methods */
    @Override
    public boolean onRead(FragmentActivity activity) {
        // Returns whether this read may go ahead. While ads are on, the stored per-cooldown count
        // is checked against readLimit. Every allowed read adds to the total count and the count
        // for the open book.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        int readCount = sharedPref.getInt(KEY_READ_COUNT, 0); // zero by default //
        // A negative stored count is treated as zero.
        if (readCount < 0) {
            readCount = 0;
        }

        boolean shouldAllowRead = true;

        // check read user read limit //
        if (!isNoAds) {

            // With a limit of 100, a stored 99 passes and is stored as 100. The next call finds
            // 100, which is not below 100, and enters the cooldown branch.
            if (readLimit == -1 || readCount < readLimit) {
                // do nothing if read limit is not being reached
            } else {
                // has read maximum limit
                long endtime = sharedPref.getLong(KEY_CD_END_TIME, 0);
                long currentTime = new java.util.Date().getTime();
                // An end time of 0 means no cooldown is running, so one starts now and ends at now
                // + cooldownTime, and this read is refused.
                if (endtime == 0) {
                    // new cooldown-time //
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putLong(KEY_CD_END_TIME, currentTime + cooldownTime);
                    editor.commit();

                    shouldAllowRead = false;
                    // Report countdown start analytics event //
                    AppEvents.report("countdown_start", activity).execute();

                } else {
                    // using unexpired cooldown time //
                    if (currentTime >= endtime) {
                        // expired, so reset the count down and continue reading
                        readCount = 0;
                        // After an expired cooldown, the end time and count are both reset.
                        // readCount then becomes 1 below, so this read counts against the new
                        // limit.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong(KEY_CD_END_TIME, 0).putInt(KEY_READ_COUNT, 0).commit();
                    } else {
                        // unexpired
                        shouldAllowRead = false;
                    }
                }

                if (!shouldAllowRead) {
                    // Any refused read opens CountdownActivity on top of the reading activity.
                    showCountdown(activity);
                }

            }

            if (shouldAllowRead) {
                // The per-cooldown count grows only while ads are on, so no-ads users never reach
                // the limit.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(KEY_READ_COUNT, ++readCount).commit();
            }
        }

        if (shouldAllowRead) {
            // The total count grows for every allowed read, with or without ads. It drives the
            // rating prompt and onFinishInitialization.
            long totalReadCount = sharedPref.getLong(KEY_TOTAL_READ_COUNT, 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(KEY_TOTAL_READ_COUNT, ++totalReadCount).commit();

            currentBookReadCount++;

            // Prompt user to rate this app //
            if (totalReadCount % PROMPT_RATE_LINES == 0 && !isRated && totalReadCount != 0) {
                // The dialog shows when the new total is a multiple of 500 and no rating is
                // stored: at 500, 500 % 500 == 0, so it opens; at 501 it does not. The total is at
                // least 1 after the increment, so the zero check never blocks it. The dialog
                // cannot be cancelled, so a button must be pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.rate_app_dialog_title)
                        .setMessage(R.string.rate_app_dialog_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.rate_app_dialog_positive_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isRated = true;
                                // The flag is kept both in memory and in preferences so that the
                                // prompt stops now and after restarts.
                                sharedPref.edit().putBoolean(KEY_HAS_RATED_APP, true).commit();
                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    // Opens the app's store page by package name, falling back to
                                    // the web page when no app handles the first link.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });

                // Declining stores nothing, so the prompt returns at the next multiple of 500.
                builder.setNegativeButton(R.string.rate_app_dialog_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            // Analytics //
            if (currentBookReadCount % 10 == 0) {
                // "read_10" fires at 10, 20, 30 reads in the book. At 100, both "read_10" and
                // "read_100" fire.
                AppEvents.report("read_10", activity).setParameters(bookInfoAsEventParams(currentBook)).execute();
            }
            if (currentBookReadCount % 100 == 0) {
                AppEvents.report("read_100", activity).setParameters(bookInfoAsEventParams(currentBook)).execute();
            }

        }

        // The caller receives the decision: true lets the read proceed.
        return shouldAllowRead;
    }

    @Override
    public void onFinishInitialization() {
        // When no read has ever been counted, the book "EN1" opens automatically in "en" once
        // Whatsbooks finishes initializing.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        long totalReadCount = sharedPref.getLong(KEY_TOTAL_READ_COUNT, 0);
        if (totalReadCount == 0) {
            // The root is passed only to get layout params; false keeps the buttons detached so
            // readBook can place them.
            View nextButton = getLayoutInflater().inflate(R.layout.miveren_next_button, (ViewGroup) findViewById(android.R.id.content).getRootView(), false);
            View disableNextButton = getLayoutInflater().inflate(R.layout.miveren_disabled_next_button, (ViewGroup) findViewById(android.R.id.content).getRootView(), false);
            Whatsbooks.getInstance().readBook(this, "EN1", "en", nextButton, disableNextButton);
        }
    }

    @Override
    public void onStartReading(Book book) {
        currentBook = book;
        // Progress comes from the book. For example, 30 contents with 28 unread gives 2.
        currentBookReadCount = book.getContentCount() - book.getUnreadCount();
        Log.d("SnapFanfic", "onStartReading bookID:" + book.getIdentifier() + " bookName:" + book.getTitle() + " readCount:" + currentBookReadCount);

        // Report start_read analytics event //
        final HashMap<String, String> params = bookInfoAsEventParams(book);
        // A fully unread book starts its count at 1 and also reports "read_new" before
        // "start_reading".
        if (book.isUnread()) {
            // report read first book event //
            currentBookReadCount = 1;
            AppEvents.report("read_new", this).setParameters(params).execute();
        }
        AppEvents.report("start_reading", this).setParameters(params).execute();
    }

    @Override
    public void onFailReading(String bookID, Exception e) {
        // Clearing the book means a later save stores no reading state.
        currentBook = null;
        alert(this, R.string.fail_read_dialog_title, R.string.fail_read_dialog_message);
        Log.e("SnapFanfic", "onFailReading bookID:" + bookID, e);
    }

    @Override
    public void onDismissBook(Book book) {
        Log.d("SnapFanfic", "onDismissBook bookID:" + book.getIdentifier() + " bookName:" + book.getTitle() + " readCount:" + currentBookReadCount);
        // Report end_read analytics event //
        final HashMap<String, String> params = bookInfoAsEventParams(book);
        if (currentBook != null) {
            // Completion is reported when the book held since onStartReading still had unread
            // content and the dismissed book has none.
            if (currentBook.getUnreadCount() != 0 && book.getUnreadCount() == 0) {
                AppEvents.report("read_completed", this).setParameters(params).execute();
            }
        }
        AppEvents.report("end_reading", this).setParameters(params).execute();
        // Cleared after each dismissal so onSaveInstanceState stops saving the book.
        currentBook = null;
    }

    private void showCountdown(FragmentActivity activity) {
        // open Countdown Activity
        Intent it = new Intent(activity, CountdownActivity.class);
        // Started from the reading activity passed to onRead, so the countdown appears over it.
        activity.startActivity(it);
    }

    private void showLoadingView(final Activity activity) {
        // The overlay fills the window's root view; being clickable, it blocks touches to the
        // views below it.
        ViewGroup layout = (ViewGroup) findViewById(android.R.id.content).getRootView();
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageButton cancelButton = new ImageButton(activity);
        cancelButton.setLayoutParams(buttonLayoutParams);
        cancelButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLoadingView();
            }
        });

        loadingView = new LinearLayout(activity);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setBackgroundColor(ContextCompat.getColor(activity, R.color.loadingBg));
        loadingView.setGravity(Gravity.CENTER);
        loadingView.addView(progressBar);
        loadingView.addView(cancelButton);
        // Without this, touches on the overlay's background would reach the views beneath it.
        loadingView.setClickable(true);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(loadingView, layoutParams);
    }

    private void closeLoadingView() {
        // Safe to call repeatedly: the overlay is removed only once, and setting loadingView to
        // null also tells onLoadTakeover that the user cancelled.
        if (loadingView != null) {
            ViewGroup layout = (ViewGroup) findViewById(android.R.id.content).getRootView();
            layout.removeView(loadingView);
            loadingView = null;
        }
    }

    private void alert(Activity activity, int titleId, int messageId) {
        // A dialog with a title and message only and no buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId).setMessage(messageId);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private HashMap<String, String> bookInfoAsEventParams(Book book) {
        // Sized for the five possible keys. The author keys are added only when the book has an
        // author.
        final HashMap<String, String> params = new HashMap<>(5);
        params.put("title", book.getTitle());
        params.put("title_id", book.getIdentifier());
        params.put("language", book.getLanguage());
        if (book.getAuthor() != null) {
            params.put("author", book.getAuthor().getName());
            params.put("author_id", book.getAuthor().getIdentifier());
        }
        return params;
    }

    /* i18n */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping before super makes every resource lookup use the stored language. With no
        // stored language, the system locale stays.
        Locale locale = getLocale(newBase);
        if (locale != null) {
            newBase = CustomContextWrapper.wrap(newBase, locale);
        }

        super.attachBaseContext(newBase);
    }

    static Locale localeFromString(String localeAsString) {
        // A limit of -1 keeps trailing empty tokens. "en" gives Locale("en"); "en-US" gives
        // ("en","US"); "sr-RS-#Latn" has a third token starting with "#", so it gives ("sr","RS");
        // "en-US-POSIX" gives a locale with a variant. Tokens after the third are ignored.
        String[] tokens = localeAsString.split( "-", -1 );
        if (tokens.length == 1) {
            return new Locale(tokens[0]);
        } else if (tokens.length == 2 || ((tokens.length == 3) && tokens[2].startsWith("#"))) {
            return new Locale(tokens[0], tokens[1]);
        } else {
            return new Locale(tokens[0], tokens[1], tokens[2]);
        }
    }

    static Locale getLocale(Context context) {
        // Static, because attachBaseContext calls it before onCreate. It returns null when no
        // language is stored.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        String langToUse = sharedPref.getString(context.getString(R.string.shared_pref_language_key), null);

        if (langToUse != null) {
            Locale locale;
            // From Android 5.0 (API 21) the standard tag parser is used; older versions use
            // localeFromString.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locale = Locale.forLanguageTag(langToUse);
            } else {
                locale = localeFromString(langToUse);
            }
            return locale;
        }

        return null;
    }

}
