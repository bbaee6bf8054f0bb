/*
 * Wraps a context in a copy whose resource configuration uses a given locale. This lets resources
 * resolve in that language.
 */
package miveren.android.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class CustomContextWrapper extends ContextWrapper {

    public CustomContextWrapper(Context base) {
        super(base);
    }

    // Gives a context whose resources are in the locale.
    public static CustomContextWrapper wrap(Context context, Locale locale) {
        // Changes the default locale for the whole process, not only for the returned context.
        Locale.setDefault(locale);
        // Copies the configuration so that the base context's own configuration stays as it was.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // From API 24 the locale is set as a one-entry LocaleList. Earlier versions use the
        // single-locale setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.setLocale(locale);
        }
        return new CustomContextWrapper(context.createConfigurationContext(configuration));
    }
}
