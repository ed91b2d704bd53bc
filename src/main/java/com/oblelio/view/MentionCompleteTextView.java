package com.oblelio.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.oblelio.model.UserTag;
import com.oblelio.util.MentionTokenizer;

/**
 * Autocomplete edit text for inputting @mentions when tagging users
 */
public class MentionCompleteTextView extends MultiAutoCompleteTextView {
    /**
     * A local reference to the tokenizer, so enoughToFilter and performFiltering can find token
     * bounds.
     */
    private Tokenizer mTokenizer;

    public MentionCompleteTextView(Context context) {
        super(context);
        init();
    }

    public MentionCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(new MentionTokenizer());
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        // The reference is stored before passing to super, so every setTokenizer call keeps it in
        // step.
        mTokenizer = t;
        super.setTokenizer(t);
    }

    /**
     * Starts a new mention from an @ following wherever the current selection block is.
     */
    public void startNewMention() {
        // The selection is -1 when there is none. Clamping to 0 puts the "@" at the start of the
        // text in that case.
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        Editable editable = getText();
        // Any selected text is replaced by "@". Start and end are ordered because a backwards
        // selection has start after end.
        editable.replace(Math.min(start, end), Math.max(start, end), "@", 0, "@".length());
        // The drop-down is opened right away because a lone "@" before the cursor is already
        // enough to filter.
        showDropDown();
        requestFocus();
    }

    /**
     * Checks whether there is an incomplete mention to autocomplete.
     * Overrides {@link MultiAutoCompleteTextView#enoughToFilter}.
     * @return true if there's enough information to autocomplete
     */
    @Override
    public boolean enoughToFilter() {
        // true right after an @, or if there is some text between the mention start and the cursor
        Editable text = getText();
        int end = getSelectionEnd();
        if (end > 0 && mTokenizer != null) {
            // For example, "hi @" with the cursor after the "@" returns true.
            if (text.length() > 0 && text.charAt(end - 1) == '@') {
                return true;
            } else if (text.length() > 1 && end > 1 && text.charAt(end - 1) == ' ' && text.charAt(end - 2) == '@') {
                return false;
            } else {
                // Otherwise it filters only when there is a non-empty token between its start and
                // the cursor.
                int start = mTokenizer.findTokenStart(text, end);
                if (start == end) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The default to/from string conversion only properly handles CharSequence objects.
     * This fixes it to properly convert to from UserTags.
     * @param selectedItem the {@link UserTag} of the selected autocompleted user
     * @return CharSequence representation of the UserTag
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Adapter items must be UserTag; any other type throws ClassCastException.
        return ((UserTag) selectedItem).getDisplayName();
    }

    /**
     * Only filters when the cursor is at the end of the current token, so no filtering
     * happens while the selection is between words.
     * @param text current text on the autocomplete edit text
     */
    @Override
    protected void performFiltering(@NonNull CharSequence text, int keyCode) {
        if (enoughToFilter()) {
            int end = getSelectionEnd();
            // mTokenizer is non-null here, because enoughToFilter returns true only when it is
            // set.
            int start = mTokenizer.findTokenStart(text, end);

            // The token must end exactly at the cursor; otherwise nothing is filtered.
            if (mTokenizer.findTokenEnd(text, start) == end) {
                performFiltering(text, start, end, keyCode);
            }
        }
    }
}
