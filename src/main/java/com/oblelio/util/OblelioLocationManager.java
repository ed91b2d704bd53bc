package com.oblelio.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.oblelio.OblelioApplication;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Process-wide source of the device location, fed by the platform LocationManager through the
 * network and GPS providers that are enabled.
 *
 * A request asks every enabled provider for one fix and ends with the first fix or after fifteen
 * seconds. While no fix has ever been known, a default location stands in (usingDefaultLocation()
 * is then true), so getLastKnownLocation() and getLocationParam() always have a value.
 *
 * Listeners are called on the main thread, and only when the location they last heard of has
 * changed: a first report, a switch between the default location and a real fix, or a move of at
 * least Const.Distance.REFRESH_DISTANCE metres. Its methods, like their callers, run on the main
 * thread.
 */
public final class OblelioLocationManager {
    private static final String TAG = OblelioLocationManager.class.getSimpleName();

    /**
     * Where the default location lies: midtown Manhattan, New York.
     */
    private static final double DEFAULT_LATITUDE = 40.758;
    private static final double DEFAULT_LONGITUDE = -73.9855;

    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    public interface OblelioLocationListener {
        void onLocationUpdated(Location location);
    }

    private static OblelioLocationManager theManager;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Location mDefaultLocation;

    private final ArrayList<OblelioLocationListener> mListeners = new ArrayList<OblelioLocationListener>();
    /**
     * The location each listener was last told about. Weak keys, so a listener that never calls
     * removeUpdates is not kept alive by this map.
     */
    private final Map<OblelioLocationListener, Location> mReported = new WeakHashMap<OblelioLocationListener, Location>();

    /**
     * The best real fix, or null while none has been known.
     */
    private Location mLocation;
    /**
     * Wall-clock time of mLocation: when it arrived here, or the platform's fix time for a
     * last-known location.
     */
    private long mLocationTime;
    private Location mNearbyLocation;
    private boolean mRequestPending;

    private final LocationListener mPlatformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            OblelioApplication.log(TAG, "Location from " + location.getProvider());
            setLocation(location, System.currentTimeMillis());
            finishRequest();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    /**
     * Ends a request that got no fix in time. The listeners still hear about the location in use,
     * so a default location is reported to them.
     */
    private final Runnable mRequestTimeout = new Runnable() {
        @Override
        public void run() {
            OblelioApplication.log(TAG, "No location fix in time");
            finishRequest();
        }
    };

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            deliver();
        }
    };

    private OblelioLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mDefaultLocation = new Location("default");
        mDefaultLocation.setLatitude(DEFAULT_LATITUDE);
        mDefaultLocation.setLongitude(DEFAULT_LONGITUDE);
    }

    /**
     * The manager belongs to the application context it was made with, so a new application
     * object (as in a new process) gets a new manager.
     */
    public static synchronized OblelioLocationManager get() {
        Context context = OblelioApplication.getAppContext();
        if (theManager == null || theManager.mContext != context) {
            theManager = new OblelioLocationManager(context);
        }
        return theManager;
    }

    /**
     * Called once at startup: takes the platform's last known location and asks for a fresh fix.
     */
    public void prime() {
        requestLocationUpdate();
    }

    public boolean isNetworkLocationEnabled() {
        return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isGPSEnabled() {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when a real fix is known that is at most maxAgeMs old.
     */
    public boolean hasFreshLocation(long maxAgeMs) {
        return mLocation != null && System.currentTimeMillis() - mLocationTime <= maxAgeMs;
    }

    /**
     * True once a real fix, however old, has been known. The default location does not count.
     */
    public boolean hasAnyLocation() {
        return mLocation != null;
    }

    public boolean usingDefaultLocation() {
        return mLocation == null;
    }

    /**
     * The location in use: the best real fix, or the default location while none is known.
     */
    public Location getLastKnownLocation() {
        return mLocation != null ? mLocation : mDefaultLocation;
    }

    /**
     * The location in use as a "location" request parameter, in the form of
     * Place.getLocationParam(); for example "40.5,-74.25".
     */
    public String getLocationParam() {
        Location location = getLastKnownLocation();
        return Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
    }

    /**
     * The location the nearby lists were last centred on.
     */
    public void setNearbyLocation(Location location) {
        mNearbyLocation = location;
    }

    /**
     * Asks for a fresh fix. Cheap enough to call often: it only reads the platform's last known
     * location when a request is already running, when the fix is under a minute old, or when no
     * provider is enabled.
     */
    public void requestLocationUpdate() {
        takePlatformLastKnownLocation();

        if (mRequestPending || hasFreshLocation(Const.Time.ONE_MINUTE) || mLocationManager == null) {
            return;
        }

        boolean requested = false;
        for (String provider : PROVIDERS) {
            if (isProviderEnabled(provider)) {
                try {
                    mLocationManager.requestSingleUpdate(provider, mPlatformListener, Looper.getMainLooper());
                    requested = true;
                } catch (RuntimeException e) {
                    // A SecurityException (no permission) or a missing provider leaves this
                    // provider out.
                    OblelioApplication.logError(TAG, "Cannot request " + provider + " location: " + e);
                }
            }
        }

        if (requested) {
            mRequestPending = true;
            mHandler.postDelayed(mRequestTimeout, Const.Time.FIFTEEN_SECONDS);
        }
    }

    /**
     * Adds the listener (once) and asks for a fresh fix. The listener stays registered until
     * removeUpdates. When no request is running it hears about the location in use right away,
     * unless it already knows it.
     */
    public void requestLocationUpdate(OblelioLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            // A listener new to a real fix is taken to be using it already (screens build their
            // endpoints from it), so only later changes reach it. The default location is always
            // reported once, so the host can tell the user.
            if (mLocation != null && !mReported.containsKey(listener)) {
                mReported.put(listener, mLocation);
            }
        }
        requestLocationUpdate();
        if (!mRequestPending) {
            scheduleDelivery();
        }
    }

    public void removeUpdates(OblelioLocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Cancels a running request without reporting anything, so the next requestLocationUpdate
     * starts a new one with the providers enabled at that time.
     */
    public void stopRequestedLocationUpdates() {
        mHandler.removeCallbacks(mRequestTimeout);
        mRequestPending = false;
        removePlatformUpdates();
    }

    private void finishRequest() {
        stopRequestedLocationUpdates();
        scheduleDelivery();
    }

    private void removePlatformUpdates() {
        if (mLocationManager == null) {
            return;
        }
        try {
            mLocationManager.removeUpdates(mPlatformListener);
        } catch (RuntimeException e) {
            OblelioApplication.logError(TAG, "Cannot remove location updates: " + e);
        }
    }

    private boolean isProviderEnabled(String provider) {
        if (mLocationManager == null) {
            return false;
        }
        try {
            return mLocationManager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Takes the newest of the providers' last known locations when it is newer than ours, or at
     * the same time but somewhere else.
     */
    private void takePlatformLastKnownLocation() {
        if (mLocationManager == null) {
            return;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (RuntimeException e) {
                // No permission or no such provider: nothing to take from it.
            }
        }

        if (best != null && (mLocation == null || best.getTime() > mLocation.getTime()
                || (best.getTime() == mLocation.getTime() && !samePosition(best, mLocation)))) {
            setLocation(best, best.getTime());
            scheduleDelivery();
        }
    }

    private void setLocation(Location location, long time) {
        mLocation = location;
        mLocationTime = time;
    }

    private static boolean samePosition(Location a, Location b) {
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
    }

    /**
     * Deliveries are posted, so a listener is never called from inside the request it made.
     */
    private void scheduleDelivery() {
        mHandler.removeCallbacks(mDeliver);
        mHandler.post(mDeliver);
    }

    private void deliver() {
        Location current = getLastKnownLocation();
        // A copy, because a listener may remove itself while being called.
        ArrayList<OblelioLocationListener> listeners = new ArrayList<OblelioLocationListener>(mListeners);
        for (OblelioLocationListener listener : listeners) {
            if (mListeners.contains(listener) && hasChangedFor(listener, current)) {
                mReported.put(listener, current);
                listener.onLocationUpdated(current);
            }
        }
    }

    private boolean hasChangedFor(OblelioLocationListener listener, Location current) {
        Location reported = mReported.get(listener);
        if (reported == null) {
            return true;
        }
        if ((reported == mDefaultLocation) != (current == mDefaultLocation)) {
            return true;
        }
        return reported.distanceTo(current) >= Const.Distance.REFRESH_DISTANCE;
    }
}
