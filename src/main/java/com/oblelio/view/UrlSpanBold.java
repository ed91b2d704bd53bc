package com.oblelio.view;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Renders non-underlined, bold text to indicate a link for formatting our links which are
 * colorized anyway
 */
@SuppressLint("ParcelCreator")
class UrlSpanBold extends URLSpan {

    public UrlSpanBold(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Super runs first, then the underline is turned off and fake bold is applied.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setFakeBoldText(true);
    }
}
