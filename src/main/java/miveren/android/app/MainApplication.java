/*
 * Chooses a default app language on first launch, stores it in shared preferences and then
 * initializes the Whatsbooks SDK. When no language is stored, the device's preferred locales are
 * checked in order against the language_array resource, matching on the language code alone. The
 * first match is stored. Chinese maps to zh-CN or zh-TW by country and to en for any other
 * country. en is used when nothing matches.
 */
package miveren.android.app;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;
import android.support.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import galnofen.android.DefaultAppConfig;

import miveren.android.sdk.Whatsbooks;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_key), MODE_PRIVATE);
        String currentLang = sharedPref.getString( getString( R.string.shared_pref_language_key ), null );
        if ( currentLang == null ) {

            List<String> languageCodes = Arrays.asList( getResources().getStringArray(R.array.language_array ) );
            List<String> supportedLanguages = new ArrayList<>();
            for ( String languageCode : languageCodes ) {
                // Keeps the part before the first hyphen, so zh-CN becomes zh; positions stay
                // aligned with languageCodes, so an index found here picks the full entry there.
                supportedLanguages.add( languageCode.split( "-", -1 )[0] );
            }

            List<Locale> userLocales = new ArrayList<>();
            // API 24 and later expose the full ordered locale list; older versions give only the
            // single configuration locale.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                LocaleList localeList = getResources().getConfiguration().getLocales();
                for ( int i = 0; i < localeList.size(); i++ ) {
                    userLocales.add( localeList.get(i) );
                }
            } else {
                userLocales.add( getResources().getConfiguration().locale );
            }

            String defaultLang = "en";
            for ( Locale locale: userLocales ) {
                // indexOf returns the first entry with that language, so if two entries share a
                // language code, the earlier one wins.
                int idx = supportedLanguages.indexOf( locale.getLanguage() );
                if ( idx == -1 ) {
                    continue;
                }

                if ( locale.getLanguage().equals( "zh" ) ) {
                    if ( locale.getCountry().equals( "CN" )   ) {
                        defaultLang = "zh-CN";
                    } else if ( locale.getCountry().equals( "TW" ) ) {
                        defaultLang = "zh-TW";
                    } else {
                        defaultLang = "en";
                    }
                } else {
                    // Stores the full resource entry, including any region suffix after the
                    // hyphen.
                    defaultLang = languageCodes.get( idx );
                }

                // Stops at the first supported locale, so a Chinese locale from another region
                // gives en even when a later device locale would match.
                break;
            }


            // commit writes synchronously, so activities started afterwards read the chosen
            // language.
            sharedPref.edit()
                    .putString( getString( R.string.shared_pref_language_key ),
                            defaultLang)
                    .commit();
        }

        Whatsbooks.initialize(this, new DefaultAppConfig().getAppSecret());
    }

}
