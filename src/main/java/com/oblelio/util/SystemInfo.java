package com.oblelio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.oblelio.OblelioApplication;

/**
 * Provides information about the user's Android system
 *
 */
public final class SystemInfo {

	/** Class Name */
    private final static String TAG = SystemInfo.class.getSimpleName();

	/** Actual screen density multiplier (used by mdpi images as base multiplier for drawing) */
    private static float screenDensity;

    /** Screen density (dpi, pixels per inch) */
    private static int screenDensityDp;

    /** Screen width in pixels */
    private static int screenWidth;

    /**
     * This is a snapshot taken in initialize and is not refreshed when the connection changes.
     */
    private static boolean onWifi;

	private SystemInfo() {
	    // disable constructor
	}
	
    /**
     * Initialize the information in this class with the parameter context
     * @param appContext
     */
	public static void initialize(final Context appContext) {
        // All values stay 0 or false until this runs. For example, density 1.5 goes with
        // densityDpi 240, and density 1.0 goes with 160.
        final DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        screenDensity = displayMetrics.density;
        screenDensityDp = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;

        final NetworkInfo wifiInfo = ((ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo, when the device has no such network, counts as not on wifi.
        onWifi = wifiInfo != null && wifiInfo.isConnected();

        OblelioApplication.log(TAG, "Screen density is " + screenDensity);
        OblelioApplication.log(TAG, "Screen density dpi is " + screenDensityDp);
        OblelioApplication.log(TAG, "Screen width is " + screenWidth);
	}

	
    /**
     * @return the screenWidth in pixels
     */
    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * @return the actual screen multiplier (always based on mdpi assets)
     */
    public static float getScreenDensityMultiplier() {
        return screenDensity;
    }

    /**
     * @return the screen density in dpi
     * Could be 240, 160, etc.
     */
    public static int getScreenDensity() {
        return screenDensityDp;
    }

    /**
     * Whether or not the user is connected on wifi.
     */
    public static boolean isOnWifi() {
        return onWifi;
    }

}
