/*
 * Shows short messages to the user as toasts. The error and success variants each inflate their
 * own layout into a vertically centered custom toast built on the application context, and the
 * named helpers only supply fixed texts. Apart from the two-argument showCenteredToast, every
 * method takes its context from OblelioApplication, so callers need none.
 */
package com.oblelio.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.oblelio.R;
import com.oblelio.OblelioApplication;

/**
 * Provides an interface for creating Toasts and Error messages that will be shown to users
 *
 */
public final class ToastHelper {

	private ToastHelper() {
	    // disabling constructor
	}
	
	/**
	 * Shows an error toast with the string contained in <tt>message</tt>
	 * @param message
	 */
	public static void showErrorToast(final String message) {
	    // The inflated layout must contain a TextView with id message. It is inflated with a null
	    // parent because a toast view has none.
	    final Context ctx = OblelioApplication.getAppContext();
	    final View layout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.error_toast, null);
	    final TextView _message = (TextView) layout.findViewById(R.id.message);
	    _message.setText(message);
	    // As with any Toast, this must be called from a thread with a Looper, usually the main
	    // thread. Error toasts use the long duration.
	    final Toast t = new Toast(ctx);
	    t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    t.setDuration(Toast.LENGTH_LONG);
	    t.setView(layout);
	    t.show();
	}
	
	public static void showConnectionErrorToast() {
		showErrorToast("Oops, it seems like you're not connected to the internet. Please try again later.");
	}
	
	public static void showLocationErrorToast() {
		showErrorToast("We're currently unable to determine your location accurately.  For more accurate results, please try again later.");
	}

    public static void showLoginErrorToast() {
        showErrorToast("Check your username and password");
    }
	
	/**
	 * Built the same way as showErrorToast, but with the success layout and the short duration.
	 */
	public static void showSuccessToast(final String message) {
        final Context ctx = OblelioApplication.getAppContext();
        final View layout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.success_toast, null);
        final TextView _message = (TextView) layout.findViewById(R.id.message);
        _message.setText(message);
        final Toast t = new Toast(ctx);
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.setDuration(Toast.LENGTH_SHORT);
        t.setView(layout);
        t.show();
	}
	
    public static void showCenteredToast(String message) {
        Context ctx = OblelioApplication.getAppContext();
        showCenteredToast(ctx, message);
    }

    /**
     * Uses the platform's default toast look, vertically centered with the long duration. The
     * caller may pass its own context here.
     */
    public static void showCenteredToast(Context ctx, String message) {
        Toast t = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.show();
    }
	
	public static void showDeleteDiscoverySuccessToast() {
		showSuccessToast("Discovery deleted");
	}
	
	public static void showEditProfileSuccessToast() {
		showSuccessToast("Profile updated");
	}
	
	public static void showProfileImageSuccessToast() {
		showSuccessToast("Profile photo updated");
	}
	
	/**
	 * accountType is placed in front of the text as given; for example, "Email" shows "Email
	 * account unlinked".
	 */
	public static void showUnlinkSuccessToast(final String accountType) {
	    showSuccessToast(accountType + " account unlinked");
	}
	
}
