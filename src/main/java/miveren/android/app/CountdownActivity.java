/*
 * Shows a countdown screen that stays open until a stored end time passes. Its buttons report the
 * countdown_watchVideo and video_ads events or start a purchase of the no_ads virtual good. On
 * each resume it reads shared preferences. If no-ads is set or the end time has passed,
 * finishCountdown resets the read count and end time and closes the activity. Otherwise a
 * CountDownTimer shows the remaining hours, minutes and seconds. The wait ends early through a
 * local no-ads broadcast or through the takeover callback dismissing a video_ads takeover, and
 * each of these calls the timer's onFinish. The receiver and timer are set up in onResume and torn
 * down in onPause, and lifecycle events are forwarded to LifecycleHooks.
 */
package miveren.android.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import galnofen.android.CallbackContext;
import galnofen.android.Callbacks;
import galnofen.android.LifecycleHooks;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEvents;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.virtualgood.FindVirtualGoodsCallback;
import galnofen.android.virtualgood.VirtualGood;
import galnofen.android.virtualgood.VirtualGoods;

/**
 * An activity used for the countdown.
 */
public class CountdownActivity extends AppCompatActivity {

    /**
     * Not final: it is filled from a string resource in onCreate and then read by the receiver, so
     * it holds the extra's name only after an activity has been created.
     */
    private static String BROADCAST_IS_NO_ADS_KEY;
    /**
     * Two-digit hours, minutes and seconds separated by colons, for example 01:02:05.
     */
    private static final String FORMAT = "%02d:%02d:%02d";
    
    private LinearLayout loadingView;
    /**
     * A broadcast whose no-ads extra is true ends the wait through the timer's onFinish, which
     * also finishes the activity; with no running timer, or with the extra false or absent, it
     * does nothing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNoAds = intent.getBooleanExtra(BROADCAST_IS_NO_ADS_KEY, false);
            if (isNoAds && countDownTimer != null) {
                countDownTimer.onFinish();
            }
        }
    };
    /**
     * Null until countdown runs, which happens only when the stored end time lies in the future.
     */
    private CountDownTimer countDownTimer;
    private TextView countdownView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_countdown );

        LifecycleHooks.onCreate( this, savedInstanceState );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setDisplayShowHomeEnabled(true);
        }


        // Stored in the static field so the receiver can read the extra name without a Context.
        BROADCAST_IS_NO_ADS_KEY = getString( R.string.broadcast_is_no_ads_key );

        countdownView = (TextView) findViewById( R.id.countdown );

        Button watchAdButton = (Button) findViewById( R.id.watch_ad );
        watchAdButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only reports two events and does not touch the timer or preferences; what the
                // countdown reacts to is a takeover whose event is video_ads, handled in
                // TakeoverCallbackImpl.
                AppEvents.
                        report( "countdown_watchVideo", CountdownActivity.this)
                        .execute();

                AppEvents.
                        report( "video_ads", CountdownActivity.this )
                        .execute();
            }
        });

        Button removeAdsButton = (Button) findViewById( R.id.countdown_remove_ads_button );
        removeAdsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppEvents.
                        report( "countdown_purchase", CountdownActivity.this )
                        .execute();

                // Buys the no_ads good only when the lookup returns exactly one result without
                // error; the outcome of the purchase itself is not handled in this callback.
                VirtualGoods.find()
                        .setVirtualGoodIds("no_ads")
                        .setCallback(new FindVirtualGoodsCallback() {
                            @Override
                            public void onFindVirtualGoods(List<VirtualGood> virtualGoods, CallbackContext context, GalnofenException error) {
                                if ( error == null && virtualGoods != null && virtualGoods.size() == 1 ) {
                                    AppEvents.
                                            report( "iap_purchaseRequested", CountdownActivity.this )
                                            .execute();
                                    virtualGoods.get(0)
                                            .purchase(CountdownActivity.this)
                                            .execute();
                                } else {
                                    // error can be null here when the lookup succeeded but
                                    // returned zero goods or several.
                                    Log.e( "SnapFanfic", "Failed to find virtual good.", error );
                                }
                            }
                        })
                        .execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow simply closes the screen, leaving the stored end time unchanged.
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        LifecycleHooks.onResume( this );

        LocalBroadcastManager.getInstance( this )
                .registerReceiver( broadcastReceiver, new IntentFilter( getString( R.string.broadcast_no_ads_intent_key ) ) );

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_key), MODE_PRIVATE);
        // A stored no-ads flag skips the countdown entirely and clears the countdown state.
        boolean isNoAds = sharedPref.getBoolean( getString( R.string.shared_pref_is_no_ads_key), false );
        if ( isNoAds ) {

            finishCountdown();

        } else {

            // Defaults to 0 when no end time was stored, and 0 always counts as already past.
            long endTime = sharedPref.getLong( getString( R.string.shared_pref_countdown_endtime_key ), 0 );
            long now = new Date().getTime();
            // diff is negative while the end time is still ahead; for example, an endTime 10000 ms
            // after now gives diff -10000 and a 10-second countdown from Math.abs.
            long diff = now - endTime;
            if ( diff < 0 ) {
                countdown( Math.abs( diff ) );
            } else {
                finishCountdown();
            }
        }

        // Passes a fresh TakeoverCallbackImpl bound to this activity to Callbacks.set on every
        // resume.
        Callbacks.set( new TakeoverCallbackImpl( this ) );
    }


    @Override
    public void onPause() {

        LifecycleHooks.onPause( this );

        super.onPause();

        if (countDownTimer != null) {
            // Stops ticks while paused; onResume builds a new timer from the stored end time, so
            // the display follows wall-clock time rather than time spent on screen.
            countDownTimer.cancel();
        }

        // Pairs with the registration in onResume, so no broadcast reaches a paused activity.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( broadcastReceiver );
    }

    @Override
    protected void onDestroy() {

        LifecycleHooks.onDestroy( this );

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        if ( !LifecycleHooks.onBackPressed( this ) ) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        LifecycleHooks.onActivityResult( this, requestCode, resultCode, data );
    }

    @Override
    protected void attachBaseContext(Context base) {
        // When getLocale returns a locale, the base context is wrapped before the activity uses
        // it, so resources load in the chosen language; null keeps the system locale.
        Locale customLocale = MainFragmentActivity.getLocale( base );
        Context context = base;

        if ( customLocale != null ) {
            context = CustomContextWrapper.wrap( base, customLocale );
        }
        super.attachBaseContext( context );
    }

    private void countdown(long time) {
        // Ticks every 1000 ms for time milliseconds; time is positive because onResume calls this
        // only with a negative diff.
        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {

                // Splits the remaining milliseconds into hours, minutes within the hour and
                // seconds within the minute. For example, 3725000 ms gives 1 hour, 62 - 60 = 2
                // minutes and 3725 - 3720 = 5 seconds, shown as 01:02:05.
                countdownView.setText(String.format(FORMAT,
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
                        ,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                ));

            }

            // Also called directly by the receiver and by the takeover dismissal, so it cancels
            // the timer first to stop further ticks, shows zeros and then finishes.
            public void onFinish() {

                cancel();
                countdownView.setText(String.format(FORMAT, 0, 0, 0));
                finishCountdown();
            }

        }.start();
    }

    private void finishCountdown() {
        // Resets the read count and end time with a synchronous commit before closing, so a later
        // resume finds no pending countdown.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_key), MODE_PRIVATE);
        sharedPref.edit()
                .putInt( getString( R.string.shared_pref_read_count_key), 0 )
                .putLong( getString(R.string.shared_pref_countdown_endtime_key), 0 )
                .commit();

        finish();
    }

    // region takeover

    private class TakeoverCallbackImpl implements TakeoverCallback {
        /**
         * The activity given to takeover events and used for event reports and dialogs.
         */
        private Activity activity;

        TakeoverCallbackImpl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onStartTakeoverRequest(TakeoverEvent takeoverEvent) {
            // Attaches the activity to the event before loading and covers the screen with the
            // loading overlay.
            takeoverEvent.setActivity( activity );
            showLoadingView(activity);
        }

        @Override
        public void onLoadTakeover(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {

            AppEvents
                    .report( "video_shown", activity )
                        .execute();

            // Shows the takeover only while the overlay is still up; if the user tapped cancel,
            // loadingView is null and nothing is shown.
            if (loadingView != null) {
                takeoverResponse.showBuiltInView();
            }
        }

        @Override
        public void onDismissTakeover(TakeoverEvent takeoverEvent) {
            // Only video_ads takeovers end the countdown, and they do so whether the video was
            // completed or skipped; the two cases differ only in the reported event.
            if ( takeoverEvent.getEvent().equals( "video_ads" ) ) {

                if ( takeoverEvent.isCompleted() ) {
                    AppEvents.
                            report( "video_completed", activity )
                                .execute();

                } else {
                    AppEvents.
                            report( "video_skipped", activity )
                                .execute();
                }

                countDownTimer.onFinish();
            }
        }

        @Override
        public void onFailTakeover(TakeoverEvent takeoverEvent, GalnofenException e) {
            // Failures of other events are ignored; for video_ads a dialog appears and the
            // countdown keeps running.
            if ( takeoverEvent.getEvent().equals( "video_ads" ) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.no_ad_dialog_title)
                        .setMessage(R.string.no_ad_dialog_message);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        public void onEndTakeoverRequest(TakeoverEvent takeoverEvent) {
            // Removes the overlay whether or not the takeover loaded.
            closeLoadingView();
        }
    }

    private void showLoadingView(final Activity activity) {

        // The overlay is added to the window's root view rather than the content view, so it also
        // covers the toolbar.
        ViewGroup layout = (ViewGroup) findViewById( android.R.id.content ).getRootView();

        ProgressBar progressBar = new ProgressBar( activity, null, android.R.attr.progressBarStyleLarge );
        progressBar.setIndeterminate(true);
        progressBar.setVisibility( View.VISIBLE );

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageButton cancelButton = new ImageButton (activity);
        cancelButton.setLayoutParams(buttonLayoutParams);
        cancelButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);

        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLoadingView();
            }
        });

        loadingView = new LinearLayout(activity);
        loadingView.setOrientation( LinearLayout.VERTICAL );
        loadingView.setBackgroundColor( ContextCompat.getColor(activity, R.color.loadingBg ) );
        loadingView.setGravity(Gravity.CENTER);
        loadingView.addView(progressBar);
        loadingView.addView(cancelButton);
        // Clickable so taps on the overlay are consumed instead of reaching the buttons beneath.
        loadingView.setClickable(true);

        // Fills the whole root view.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(loadingView, layoutParams);
    }

    private void closeLoadingView() {
        // The guard makes repeated calls harmless, since both the cancel button and
        // onEndTakeoverRequest call this; clearing the field also tells onLoadTakeover not to show
        // the takeover.
        if (loadingView != null) {
            ViewGroup layout = (ViewGroup) findViewById( android.R.id.content ).getRootView();
            layout.removeView(loadingView);
            loadingView = null;
        }
    }

    // endregion
}
