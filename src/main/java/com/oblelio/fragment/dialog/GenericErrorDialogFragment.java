/*
 * Shows a dialog without a window title, containing a title text, an error message and an OK
 * button that dismisses it. showErrorDialog puts both texts in the arguments, onCreate copies them
 * into the fields, and onCreateView writes them into the inflated layout with the app's default
 * font. Because the texts live in the arguments, they come back when the system recreates the
 * dialog.
 */
package com.oblelio.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;

public class GenericErrorDialogFragment extends DialogFragment {

    private static final String TAG = GenericErrorDialogFragment.class.getSimpleName();
    public static final String ERROR_KEY = "errorMessage";
    public static final String TITLE_KEY = "titleMessage";

    String mErrorMsg = "An error occurred", mTitleMsg = "Error";


    /**
     * Builds the dialog and adds it to the given FragmentManager. An IllegalStateException from
     * the commit is logged, and in that case no dialog appears.
     */
    public static void showErrorDialog(FragmentManager fm, String titleMessage,
                                       String errorMessage) {

        GenericErrorDialogFragment dialog = new GenericErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_KEY, errorMessage);
        args.putString(TITLE_KEY, titleMessage);
        dialog.setArguments(args);

        FragmentTransaction ft = fm.beginTransaction();
        // It is added with no container and no tag, so it appears only as a dialog window and
        // cannot be found by tag later.
        ft.add(dialog, null);
        try {
            // Allowing state loss lets the commit go through after the activity has saved its
            // state, but the dialog is then not part of that saved state.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            OblelioApplication.logError(TAG,
                    "IllegalStateException while showing Generic Error dialog");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getString returns null for a missing key, so a caller passing null texts ends up
        // with null fields.
        mErrorMsg = getArguments().getString(ERROR_KEY);
        mTitleMsg = getArguments().getString(TITLE_KEY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.generic_error_dialog, null);

        // requestFeature must be called before the window's content is set. Here that holds
        // because the returned view is installed only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView title = (TextView)v.findViewById(R.id.error_dialog_title);
        title.setTypeface(OblelioApplication.getDefaultFont());
        title.setText(mTitleMsg);

        TextView error = (TextView)v.findViewById(R.id.error_dialog_text);
        error.setTypeface(OblelioApplication.getDefaultFont());
        error.setText(mErrorMsg);

        Button button = (Button)v.findViewById(R.id.error_dialog_ok_button);
        button.setTypeface(OblelioApplication.getDefaultFont());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // Dismissing also removes this fragment from its manager.
              dismiss();
            }
        });

        return v;
    }

}
