package com.oblelio.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.widget.MultiAutoCompleteTextView;

/**
 * Finds the @mention being typed. A mention runs from just after an '@' to the cursor and, because
 * display names contain spaces, it may hold up to MAX_SPACES spaces. It never crosses a line break
 * or another '@'. A completed mention is marked with a span, so the text typed after it no longer
 * counts as part of it.
 */
public class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Enough for names of up to three words, such as "Mary Ann Smith".
     */
    private static final int MAX_SPACES = 2;

    /**
     * Marks a display name inserted by terminateToken.
     */
    private static class CompletedMention {
    }

    /**
     * Returns the index just after the '@' that starts the mention being typed at the cursor, or the
     * cursor itself when no mention is in progress. For example "hi @Ann Le" with the cursor at the
     * end gives 4.
     */
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int spaces = 0;
        int i = cursor;
        while (i > 0) {
            char c = text.charAt(i - 1);
            if (c == '@') {
                break;
            }
            if (c == '\n' || (c == ' ' && ++spaces > MAX_SPACES)) {
                return cursor;
            }
            i--;
        }
        if (i == 0) {
            return cursor;
        }

        // When this '@' starts a completed mention that ends before the cursor, the text typed
        // after the name is not part of it. An emptied mark is ignored.
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (CompletedMention mention : spanned.getSpans(i, cursor, CompletedMention.class)) {
                int start = spanned.getSpanStart(mention);
                int end = spanned.getSpanEnd(mention);
                if (start == i && end > start && end < cursor) {
                    return cursor;
                }
            }
        }
        return i;
    }

    /**
     * Returns where the mention starting at the given index ends: at the next line break or '@', at
     * the space past MAX_SPACES, or at the end of the text.
     */
    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int spaces = 0;
        int i = cursor;
        int len = text.length();
        while (i < len) {
            char c = text.charAt(i);
            if (c == '@' || c == '\n' || (c == ' ' && ++spaces > MAX_SPACES)) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Follows the chosen display name with a space and marks the name as a completed mention.
     */
    @Override
    public CharSequence terminateToken(CharSequence text) {
        int nameLength = text.length();
        while (nameLength > 0 && text.charAt(nameLength - 1) == ' ') {
            nameLength--;
        }

        SpannableString terminated = new SpannableString(text.subSequence(0, nameLength) + " ");
        if (nameLength > 0) {
            terminated.setSpan(new CompletedMention(), 0, nameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return terminated;
    }
}
