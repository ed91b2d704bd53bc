package com.oblelio.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.util.Const;

/**
 * Custom view that the user can type in to perform query searches.
 * Provides {@link SearchBarListener} interface and callbacks to handle searching
 * and text clearing.
 */
public class SearchBar extends LinearLayout implements TextWatcher {
    /**
     * Delayed searches are posted to this handler and run on its thread.
     */
    private final Handler handler;
    private Runnable currentSearch;
    private int searchFireDelay;
    private final EditText searchBox;
    private final ImageView spinner;
    private final Animation rotation;
    private final ImageView clearButton;
    private boolean shouldDelaySearch;
    private String lastSearchString;
    private SearchBarListener searchBarListener;

    public interface SearchBarListener {
        void onSearchBarSearch(final String searchText);
        void onSearchBarClear();
    }

    /**
     * Sets the searchFireDelay to 800 ms
     * @param context the current context of the activity
     */
    public SearchBar(Context context) {
        // Delegates so both constructors share the same setup, including the 800 ms delay.
        this(context, null);
    }

    /**
     * Inflates from xml, initializes the handler, and sets the corresponding interface listener.
     * @param context the current context of the activity
     * @param attrs the xml attributes to inflate
     */
    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.search_bar, this, true);
        searchBox = (EditText) view.findViewById(R.id.search_bar_edit_text);
        // Skipped in the layout editor preview, since the font comes from the application class.
        if (!isInEditMode()) {
            searchBox.setTypeface(OblelioApplication.getDefaultFont());
        }
        handler = new Handler();

        // The delay is set before the watcher is attached, so the first edit already uses it.
        setSearchFireDelay(Const.Time.EIGHT_HUNDRED_MS);
        searchBox.addTextChangedListener(this);

        spinner = (ImageView) view.findViewById(R.id.search_bar_spinner);
        rotation = AnimationUtils.loadAnimation(context, R.anim.clockwise_rotation);
        // The spinner keeps turning until stopSpinner clears the animation.
        rotation.setRepeatCount(Animation.INFINITE);

        clearButton = (ImageView) view.findViewById(R.id.search_bar_clear);
        clearButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Clearing the text runs afterTextChanged, which calls onSearchBarClear. Returning
                // false lets the touch continue to other handlers.
                searchBox.setText("");
                clearButton.setVisibility(View.INVISIBLE);
                return false;
            }
        });
    }

    /**
     * Start the spinner animation, and replace the clear view with it.
     */
    public void startSpinner() {
        // The clear button stays hidden while the spinner runs; stopSpinner restores it according
        // to the current text.
        clearButton.setVisibility(View.INVISIBLE);
        spinner.startAnimation(rotation);
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Stop the spinner animation, and replace it with the clear view.
     */
    public void stopSpinner() {
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
        updateClearButton();
    }

    /**
     * Update the visibility of the clear button based on the existence of text
     * in the search bar.
     */
    private void updateClearButton() {
        String text = searchBox.getText().toString();
        if (text != null && text.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        }
        else {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the ghost text in the edittext area at the start
     * @param hint the ghost text to show if the search bar has no text
     */
    public void setHint(String hint) {
        searchBox.setHint(hint);
    }

    /**
     * Sets the delay to fire the search after text was changed, so the user has time to type.
     * If set to 0, the listener callback is fired on each character typed.
     * @param searchFireDelay the delay in ms. 0 to fire the search without delay;
     */
    public void setSearchFireDelay(int searchFireDelay) {
        this.searchFireDelay = searchFireDelay;
        // Only exactly 0 fires on every keystroke. Any other value, including a negative one,
        // posts a delayed search.
        if (searchFireDelay == 0) {
            this.shouldDelaySearch = false;
        }
        else {
            this.shouldDelaySearch = true;
        }
    }

    /**
     * Provides interface which is called by {@link SearchBar} to indicate when the user has requested a new search
     * @param searchBarListener the listener to retrieve search requests
     */
    public void setSearchBarListener(SearchBarListener searchBarListener) {
        this.searchBarListener = searchBarListener;
    }

    /**
     * Called when user modifies text in edittext. This callback causes spun off runnables to be executed (and queued up through
     * our handler).
     * @param s the modified edittext
     */
    @Override
    public void afterTextChanged(Editable s) {
        // final so the delayed runnable below can use it
        final String text = searchBox.getText().toString();
        // Recorded on every change, empty text included.
        lastSearchString = text;
        updateClearButton();

        // Each edit cancels the pending search, so only the last one fires. Typing "cat" with
        // under 800 ms between letters gives a single search for "cat".
        if (currentSearch != null) {
            handler.removeCallbacks(currentSearch);
        }
        // Empty text never searches. It calls onSearchBarClear at once, even when delays are on,
        // after any pending search has been cancelled.
        if (text.length() > 0) {
            if (shouldDelaySearch) {
                currentSearch = new Runnable() {
                    public void run() {
                        // Searches the captured text from the moment of this edit, not the box's
                        // contents when the runnable runs.
                        searchBarListener.onSearchBarSearch(text);
                    }
                };
                handler.postDelayed(currentSearch, searchFireDelay);
            }
            else {
                // A listener must be set before any text change, because the callbacks are made
                // without a null check.
                searchBarListener.onSearchBarSearch(text);
            }
        }
        else {
            // User erased search string, so let the listener update anything that was based on search
            searchBarListener.onSearchBarClear();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    public EditText getEditText() {
        return searchBox;
    }

    public String getLastSearchString() {
        return lastSearchString;
    }

    /**
     * Empties the search bar of any text.
     */
    public void clearText() {
        // This runs afterTextChanged, so the listener receives onSearchBarClear.
        searchBox.setText("");
    }
}
