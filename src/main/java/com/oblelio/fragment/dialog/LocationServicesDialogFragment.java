package com.oblelio.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.oblelio.R;
import com.oblelio.OblelioApplication;
import com.oblelio.util.Const;

/**
 * Dialog without a window title that asks the user to turn on location services. "Enable" opens
 * the system location settings and tells the host, which must implement {@link Listener}. "No"
 * remembers the refusal, so the dialog is not offered again.
 */
public class LocationServicesDialogFragment extends DialogFragment {

    private static final String TAG = LocationServicesDialogFragment.class.getSimpleName();

    /**
     * Implemented by the activity that shows this dialog. The host dismisses the dialog itself.
     */
    public interface Listener {
        void onLocationServicesEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.location_services_dialog, null);

        // A window feature has to be requested before the dialog's content is set, which is why
        // this runs in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView title = (TextView) v.findViewById(R.id.location_services_dialog_title);
        title.setTypeface(OblelioApplication.getDefaultFont());

        TextView text = (TextView) v.findViewById(R.id.location_services_dialog_text);
        text.setTypeface(OblelioApplication.getDefaultFont());

        Button enableButton = (Button) v.findViewById(R.id.location_services_dialog_enable_button);
        enableButton.setTypeface(OblelioApplication.getDefaultFont());
        enableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    OblelioApplication.logError(TAG, "No location settings screen to open");
                }

                if (getActivity() instanceof Listener) {
                    ((Listener) getActivity()).onLocationServicesEnabled();
                } else {
                    dismiss();
                }
            }
        });

        Button noButton = (Button) v.findViewById(R.id.location_services_dialog_no_button);
        noButton.setTypeface(OblelioApplication.getDefaultFont());
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // MainBrowseActivity reads this key from the same file and stops offering the
                // dialog once it is true.
                SharedPreferences prefs = getActivity().getApplicationContext()
                        .getSharedPreferences(Const.Preferences.PREFS_FILE, Context.MODE_PRIVATE);
                prefs.edit().putBoolean(Const.Preferences.LOCATION_SERVICES_DENIED, true).apply();
                dismiss();
            }
        });

        return v;
    }

}
