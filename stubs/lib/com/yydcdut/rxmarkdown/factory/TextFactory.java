/*
 * Stand-in for RxMarkdown's TextFactory (com.yydcdut:rxmarkdown 0.1.0), which no registry serves:
 * renders the inline markdown the books use, **bold** / __bold__ and *italic* / _italic_, into spans.
 */
package com.yydcdut.rxmarkdown.factory;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFactory {

    private static final Pattern BOLD = Pattern.compile("(\\*\\*|__)(.+?)\\1");
    private static final Pattern ITALIC = Pattern.compile("(\\*|_)(.+?)\\1");

    public static TextFactory create() {
        return new TextFactory();
    }

    public CharSequence parse(CharSequence text, RxMDConfiguration configuration) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        apply(builder, BOLD, Typeface.BOLD);
        apply(builder, ITALIC, Typeface.ITALIC);
        return builder;
    }

    // Replaces each match by its inner text, styled.
    private static void apply(SpannableStringBuilder builder, Pattern pattern, int style) {
        Matcher m = pattern.matcher(builder);
        int from = 0;
        while (m.find(from)) {
            String inner = m.group(2);
            int start = m.start();
            builder.replace(start, m.end(), inner);
            builder.setSpan(new StyleSpan(style), start, start + inner.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = start + inner.length();
            m = pattern.matcher(builder);
        }
    }
}
