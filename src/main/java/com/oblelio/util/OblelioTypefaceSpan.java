package com.oblelio.util;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

/**
 * A TypefaceSpan that draws its range in a given Typeface, such as the app's asset fonts, instead
 * of a system font family. The family name is only what the span reports and parcels.
 */
public class OblelioTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    public OblelioTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, mTypeface);
    }

    /**
     * Swaps each URLSpan of the text for one over the same range that keeps its URL but draws no
     * underline. The text must be the Spannable a TextView actually shows for the change to be
     * visible.
     */
    public static void removeUnderlines(Spannable text) {
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new UrlSpanNoUnderline(span.getURL()), start, end, flags);
        }
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        // A bold or italic style that the new typeface lacks is faked, so styles set by other
        // spans survive.
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }

    @SuppressLint("ParcelCreator")
    private static class UrlSpanNoUnderline extends URLSpan {

        UrlSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
