package com.oblelio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.oblelio.R;
import com.oblelio.activity.MainBrowseActivity;

/**
 * Shared steps of the new-discovery flow.
 */
public final class PostDiscoveryHelper {

	private PostDiscoveryHelper() {
	    // disabling constructor
	}

	/**
	 * Asks whether to abandon the discovery being posted. "Yes" returns to the existing
	 * MainBrowseActivity and closes the given screen; "No" only closes the dialog.
	 */
	public static void showExitConfirmationDialog(final Activity activity) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_TRADITIONAL);

		dialogBuilder
				.setMessage(activity.getResources().getString(R.string.abandon_discovery))
				.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent homeIntent = new Intent(activity, MainBrowseActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses the existing MainBrowseActivity and
						// drops the posting screens stacked above it.
						homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(homeIntent);
						activity.finish();
					}
				})
				.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		dialogBuilder.create().show();
	}
}
