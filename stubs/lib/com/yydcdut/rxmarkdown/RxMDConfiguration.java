/*
 * Stand-in for RxMarkdown (com.yydcdut:rxmarkdown 0.1.0), which no registry serves: only the
 * members the reader calls. The stand-in's rendering needs no settings.
 */
package com.yydcdut.rxmarkdown;

import android.content.Context;

public class RxMDConfiguration {

    public static class Builder {

        public Builder(Context context) {
        }

        public RxMDConfiguration build() {
            return new RxMDConfiguration();
        }
    }
}
