package com.oblelio.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.oblelio.OblelioApplication;

/**
 * Button used as the action view of text menu items (menuButton1 in the menu action layout). It
 * shows its text in the Oblelio font, bold when the layout asks for a bold style.
 */
public class MenuButton extends Button {

    public MenuButton(Context context) {
        super(context);
        init();
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Skipped in the layout editor preview, since the font comes from the application class.
        if (isInEditMode()) {
            return;
        }
        Typeface current = getTypeface();
        if (current != null && current.isBold()) {
            setTypeface(OblelioApplication.getDefaultFontBold());
        } else {
            setTypeface(OblelioApplication.getDefaultFont());
        }
    }
}
