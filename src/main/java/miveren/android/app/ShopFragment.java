/*
 * Builds a shop and settings screen with a language picker, buttons that report app events, and
 * purchase and restore buttons for an ad-removal item. Whether ads are removed is read from shared
 * preferences when the view is created and again on resume. While the fragment is resumed, the
 * same state also arrives as a local broadcast. Each of these paths calls adsRemoved to hide the
 * purchase and restore buttons. Picking another language stores its code in preferences and
 * restarts the host activity with its own intent.
 */
package miveren.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEvents;
import galnofen.android.virtualgood.FindVirtualGoodsCallback;
import galnofen.android.virtualgood.VirtualGood;
import galnofen.android.virtualgood.VirtualGoods;

public class ShopFragment extends Fragment {

    /**
     * Extra name of the boolean no-ads flag in the broadcast. It is filled from a string resource
     * in onCreate, so the receiver can read it only after onCreate has run.
     */
    private static String BROADCAST_IS_NO_ADS_KEY;

    private Spinner languageSpinner;
    private Button removeAdsButton;
    private Button restorePurchaseButton;
    private Button moreAppsButton;
    private Button csButton;
    private Button privacyPolicyButton;

    /**
     * Registered only between onResume and onPause. A false or missing extra changes nothing, so a
     * broadcast can hide the buttons but never show them again.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNoAds = intent.getBooleanExtra(BROADCAST_IS_NO_ADS_KEY, false);
            if (isNoAds)
                adsRemoved();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_iap, container, false);

        languageSpinner = (Spinner) rootView.findViewById(R.id.language_spinner);
        removeAdsButton = (Button) rootView.findViewById(R.id.remove_ads_button);
        restorePurchaseButton = (Button) rootView.findViewById(R.id.restore_purchase_button);
        moreAppsButton = (Button) rootView.findViewById(R.id.more_apps_button);
        csButton = (Button) rootView.findViewById(R.id.customer_support_button);
        privacyPolicyButton = (Button) rootView.findViewById(R.id.privacy_policy_button);

        TextView appVersionLabel = (TextView) rootView.findViewById(R.id.app_version);
        appVersionLabel.setText(getString(R.string.app_version, "1.0", 6));

        final SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        boolean isNoAds = sharedPref.getBoolean(getString(R.string.shared_pref_is_no_ads_key), false);
        // When ads are already removed, the buttons are hidden and no purchase listener is
        // attached to removeAdsButton.
        if (isNoAds) {
            adsRemoved();
        } else {
            removeAdsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEvents.report("shop_purchase", getActivity()).execute();
                    VirtualGoods.find()
                            .setVirtualGoodIds("no_ads")
                            .setCallback(new FindVirtualGoodsCallback() {
                                @Override
                                public void onFindVirtualGoods(List<VirtualGood> list, CallbackContext callbackContext, GalnofenException e) {
                                    // The lookup asks for a single id, so exactly one result is
                                    // required. An error, a null list or any other count is only
                                    // logged, and nothing is bought. When the count is wrong, e
                                    // can be null, and the log then carries no exception.
                                    if (e == null && list != null && list.size() == 1) {
                                        AppEvents.report("iap_purchaseRequested", getActivity()).execute();
                                        list.get(0).purchase(getActivity()).execute();
                                    } else {
                                        Log.e("SnapFanfic", "Failed to find virtual good.", e);
                                    }
                                }
                            }).execute();
                }
            });
        }

        restorePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppEvents.report("shop_restore", getActivity()).execute();
                AppEvents.report("iap_restoreRequested", getActivity()).execute();
                // No callback is attached here. The screen shows a restored purchase through the
                // broadcast receiver or through the preference check in onResume.
                VirtualGoods.restore().execute();
            }
        });

        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppEvents.report("moreapps", getActivity()).execute();
            }
        });

        csButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppEvents.report("customersupport", getActivity()).execute();
            }
        });

        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppEvents.report("privacypolicy", getActivity()).execute();
            }
        });

        // Selecting language
        final String currentLang = sharedPref.getString(getString(R.string.shared_pref_language_key), "en");
        // The codes in language_array fix the spinner order, so spinner position i maps back to
        // languageCodes.get(i) in the selection listener.
        final List<String> languageCodes = Arrays.asList(getResources().getStringArray(R.array.language_array));

        List<String> languageNames = new ArrayList<>(5);
        // Locale.forLanguageTag exists from API 21, and older versions use the activity's helper
        // instead. Each name is rendered in the current language, so with current "en" the code
        // "fr" shows as "French".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String languageCode : languageCodes) {
                languageNames.add(Locale.forLanguageTag(languageCode).getDisplayName(Locale.forLanguageTag(currentLang)));
            }
        } else {
            for (String languageCode : languageCodes) {
                languageNames.add(MainFragmentActivity.localeFromString(languageCode).getDisplayName(MainFragmentActivity.localeFromString(
                    currentLang)));
            }
        }

        // Spinner Drop down elements
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item, languageNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);

        int selectedPosition = languageCodes.indexOf(currentLang);
        languageSpinner.setSelection(selectedPosition);
        // The listener is attached inside a posted runnable, after the setSelection above has been
        // queued. This keeps the initial selection from being handled as a user choice, which
        // would restart the activity again.
        languageSpinner.post(new Runnable() {
            @Override
            public void run() {
                languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // commit writes synchronously, so the new code is stored before finish and
                        // startActivity recreate the activity, which then reads it.
                        sharedPref.edit().putString(getString(R.string.shared_pref_language_key), languageCodes.get(position)).commit();
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onResume registers the receiver and before any broadcast is read.
        BROADCAST_IS_NO_ADS_KEY = getString(R.string.broadcast_is_no_ads_key);
    }

    @Override
    public void onResume() {
        super.onResume();

        // register broadcast
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.broadcast_no_ads_intent_key)));

        // Re-reading the preference on resume catches a purchase saved while the receiver was
        // unregistered.
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        boolean isNoAds = sp.getBoolean(getString(R.string.shared_pref_is_no_ads_key), false);
        if (isNoAds)
            adsRemoved();
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public String toString() {
        return "ShopFragment";
    }

    /**
     * Both buttons are hidden together, and repeated calls change nothing further.
     */
    private void adsRemoved() {
        removeAdsButton.setVisibility(View.GONE);
        restorePurchaseButton.setVisibility(View.GONE);
    }
}
