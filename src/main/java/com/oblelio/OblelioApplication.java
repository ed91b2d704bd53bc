/*
 * Keeps process-wide state in static fields that onCreate fills once at startup and that the
 * static helpers then read: the application context, debug flag, stored device UUID, version name,
 * memory class, image cache and locale unit choice. onCreate must run before any helper that
 * touches context, imageCache or activityManager, because those stay null until then. The memory
 * helpers compare a requested allocation against the runtime heap ceiling and empty the image
 * cache when headroom runs out. The unread count is shared by setUnreadNotifications, which
 * cancels the app's single notification at zero, and updateSystemNotifications, which builds its
 * title from that count.
 */
package com.oblelio;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Debug;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewConfiguration;

import com.facebook.FacebookSdk;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.splunk.mint.Mint;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.oblelio.activity.NotificationsActivity;
import com.oblelio.activity.auth.AuthManager;
import com.oblelio.net.AsyncHttpListener;
import com.oblelio.net.GetRequest;
import com.oblelio.net.RequestManager;
import com.oblelio.net.Response;
import com.oblelio.util.Const;
import com.oblelio.util.DiskCache;
import com.oblelio.util.ImageCache;
import com.oblelio.util.SystemInfo;
import com.oblelio.util.OblelioLocationManager;
import com.oblelio.util.OblelioMintCallback;
import com.oblelio.util.OblelioTypefaceSpan;
import com.oblelio.view.AsyncDiscoveryImageView;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OblelioApplication extends Application {

  private static final String DEFAULT_FONT = "ProximaNova-Reg-webfont.ttf";
  private static final String DEFAULT_FONT_BOLD = "ProximaNova-Bold-webfont.ttf";

  private static final int OBLELIO_NOTIFICATION_ID = 1;

  private static final String TAG = OblelioApplication.class.getSimpleName();

  public static Context getAppContext()
  {
    return context;
  }

  public static String getUdid()
  {
    return udid;
  }

  public static int getDeviceMemoryClass()
  {
    return deviceMemoryClass;
  }

  public static int getDeviceMemoryClassValue()
  {
    return deviceMemoryClassValue;
  }

  /**
   * Loads the typeface from assets on first call and reuses it after that, so context must already
   * be set by onCreate.
   */
  public static Typeface getDefaultFont()
  {
    if (defaultFont == null) {
      defaultFont = Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT);
    }

    return defaultFont;
  }

  public static Typeface getDefaultFontBold()
  {
    if (defaultFontBold == null) {
      defaultFontBold = Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT_BOLD);
    }

    return defaultFontBold;
  }

  /**
   * The span covers the whole string with inclusive ends, so text later inserted at either edge
   * also takes the default font.
   */
  public static SpannableString getStyledTitleString(String string)
  {
    SpannableString str = new SpannableString(string);
    OblelioTypefaceSpan span = new OblelioTypefaceSpan("sans-serif", OblelioApplication.getDefaultFont());
    str.setSpan(span, 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    return str;
  }

  /**
   * Casts the application context to this class, so it works from any context of this process, and
   * returns null before onCreate has installed the watcher.
   */
  public static RefWatcher getRefWatcher(Context context) {
    OblelioApplication application = (OblelioApplication) context.getApplicationContext();
    return application.refWatcher;
  }

  public static boolean isDebugBuild()
  {
    return isDebugBuild;
  }

  public static String getVersionName()
  {
    return versionName;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must be assigned first, because the helpers called below, such as log, getAppContext and the
    // font loaders, read this static context.
    context = getApplicationContext();

    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      // Computed before any log call, since log writes to logcat only when this is true.
      isDebugBuild = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
    } catch (PackageManager.NameNotFoundException e) {
      isDebugBuild = false;
    }

    refWatcher = LeakCanary.install(this);

    SharedPreferences prefs = OblelioApplication.getAppContext().getSharedPreferences(Const.Preferences.PREFS_FILE, Context.MODE_PRIVATE);

    // Store unique identifier on first launch of app
    if(isFirstLaunch()) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putBoolean(Const.Preferences.FIRST_LAUNCH_PREF, false);
      prefEditor.putString(Const.Preferences.UUID_PREF, UUID.randomUUID().toString());
      prefEditor.commit();
    }

    try {
      // Forces the private sHasPermanentMenuKey field of this ViewConfiguration to false, so
      // hasPermanentMenuKey() reports no hardware menu key; reflection failures are printed and
      // startup carries on.
      ViewConfiguration config = ViewConfiguration.get(this);
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if(menuKeyField != null) {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }

    // Read after the first-launch block so that even the very first run sees the UUID it just
    // stored.
    udid = prefs.getString(Const.Preferences.UUID_PREF, null);

    requestUserInformation();
    initLocale();
    // Runs before initDeviceMemoryInfo, so heapBuffer is still 0 at this point and only becomes 5
    // MiB afterwards.
    initImageCaches();
    initDeviceMemoryInfo();
    initSystemInfo();

    try {
      // If the lookup fails, versionName keeps its initial empty string.
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      log(TAG, "versionName => " + versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // Gather user info for analytics
    AuthManager authMan = AuthManager.get();
    // Precedence is admin, then creator (one or more discoveries), then member; anyone not
    // authenticated stays unregistered.
    String userType = Const.UserRoles.UNREGISTERED;

    if (authMan.isAuthenticated()) {
      if (authMan.isAdmin()) {
        userType = Const.UserRoles.ADMIN;
      } else if (authMan.getDiscoveryCount() > 0) {
        userType = Const.UserRoles.CREATOR;
      } else {
        userType = Const.UserRoles.MEMBER;
      }

      authMan.loadUserData();
    }

    OblelioLocationManager trvrLocMan = OblelioLocationManager.get();
    trvrLocMan.prime();

    EasyTracker easyTracker = EasyTracker.getInstance(OblelioApplication.getAppContext());

    // The role goes into custom dimension 1 before the startup event is sent, so that event
    // already carries it.
    easyTracker.set(Fields.customDimension(1), userType);
    easyTracker.send(MapBuilder.createEvent("app", "startup", null, null)
            .build());

    FacebookSdk.sdkInitialize(context);
  }

  /**
   * Checks once and then frees the cache and requests GC; it does not check again or refuse the
   * allocation afterwards.
   */
  public static void willAllocateBytes(long bytes)
  {
    if(canSafelyAllocateBytes(bytes) == false)
    {
      freeHeapBytes();
    }
  }

  /**
   * Adds the request, native heap in use and the safety buffer, then compares with the VM maximum.
   * Example: 2 MiB + 50 MiB + 5 MiB = 57 MiB < 64 MiB gives true; a 10 MiB request would give 65
   * MiB and false.
   */
  public static boolean canSafelyAllocateBytes(long bytes)
  {
    long allocatedHeapBytes = Debug.getNativeHeapAllocatedSize();
    long runtimeMaxMemory = Runtime.getRuntime().maxMemory();

    return ((bytes + allocatedHeapBytes + heapBuffer) < runtimeMaxMemory);
  }

  public static void freeHeapBytes()
  {
    imageCache.evictAll();
    System.gc();
  }

  public static void onLowHeapMemory()
  {
    log(TAG, "###################### onLowHeapMemory #######################");

    imageCache.evictAll();
    System.gc();
  }

  /**
   * Only logs, and only in debug builds; the image cache is cleared through onLowHeapMemory or
   * freeHeapBytes instead.
   */
  @Override
  public void onLowMemory()
  {
    log(TAG, "###################### onLowMemory #######################");
  }

  @Override
  public void onTrimMemory(int level)
  {
    log(TAG, "###################### onTrimMemory level => " + level + "#######################");
  }

  /**
   * Scales by the display density: at density 2.0, 16 dp gives 32.0 px.
   */
  public static float dipToPixels(int dipValue)
  {
    float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue , context.getResources().getDisplayMetrics());
    return pixels;
  }

  public static ImageCache getImageCache()
  {
    return imageCache;
  }

  /**
   * The analytics event is sent in every build with the label "TAG:message"; logcat output happens
   * only in debug builds.
   */
  public static void logError(String TAG, String logStr)
  {
    EasyTracker easyTracker = EasyTracker.getInstance(OblelioApplication.getAppContext());

    easyTracker.send(MapBuilder
                    .createEvent("app", "error", TAG + ":" + logStr, null)
                    .build()
    );

    if (OblelioApplication.isDebugBuild()) {
      Log.e(TAG, logStr);
    }
  }

  public static void log(String TAG, String logStr)
  {
    if(OblelioApplication.isDebugBuild())
      Log.d(TAG, logStr);
  }

  /**
   * Depends on activityManager, which initDeviceMemoryInfo sets before calling this.
   */
  public static void logMemoryInfo()
  {
    ActivityManager.MemoryInfo MemInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(MemInfo);

    float mb = (1024 * 1024);
    // The division happens in long arithmetic before conversion to float, so the result is whole
    // MiB: 157286400 bytes gives 150.0.
    float availMem = MemInfo.availMem / (long)mb;

    log(TAG, "MemoryInfo AVAIL => " + availMem + " MB");
    log(TAG, "Runtime FREE => " + Runtime.getRuntime().freeMemory() + " Runtime TOTAL AVAIL => " + Runtime.getRuntime().totalMemory());
    log(TAG, "Heap FREE => " + Debug.getNativeHeapFreeSize() + " Heap ALLOCATED => " + Debug.getNativeHeapAllocatedSize() + " Heap TOTAL => " + Debug.getNativeHeapSize());
    log(TAG, "Heap LIMIT => " + deviceMemoryClassValue + "MB");
  }

  public static boolean localeUsesMetricUnits()
  {
    return localeUseMetricUnits;
  }

  private boolean isFirstLaunch() {
    return getAppContext().getSharedPreferences(Const.Preferences.PREFS_FILE, Context.MODE_PRIVATE)
                          .getBoolean(Const.Preferences.FIRST_LAUNCH_PREF, true);
  }

  /**
   * The cache limit is one eighth of the VM's maximum heap in bytes: a 64 MiB ceiling (67108864)
   * gives 8388608.
   */
  private void initImageCaches()
  {
    final int memClass =(int)Runtime.getRuntime().maxMemory();
    final int cacheSize = memClass / 8;

    imageCache = new ImageCache(cacheSize);

    DiskCache.initialize(context);
  }

  private void initLocale()
  {
    // US and UK get imperial units; every other country code, including an empty one, is treated
    // as metric.
    String countryCode = Locale.getDefault().getCountry();

    if(countryCode.equals(Locale.US.getCountry()) || countryCode.equals(Locale.UK.getCountry())) {
      localeUseMetricUnits = false;
    } else {
      localeUseMetricUnits = true;
    }
  }

  private void initDeviceMemoryInfo()
  {
    activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    deviceMemoryClassValue = activityManager.getMemoryClass();

    // Buckets the reported class: under 16 maps to 16, 16 to 23 maps to 24, and 24 or more maps to
    // 32.
    if(deviceMemoryClassValue < Const.DeviceMemoryClass.SMALL) { deviceMemoryClass = Const.DeviceMemoryClass.SMALL; }
    else if(deviceMemoryClassValue >= Const.DeviceMemoryClass.SMALL && deviceMemoryClassValue < Const.DeviceMemoryClass.REGULAR) { deviceMemoryClass = Const.DeviceMemoryClass.REGULAR; }
    else if(deviceMemoryClassValue >= Const.DeviceMemoryClass.REGULAR) { deviceMemoryClass = Const.DeviceMemoryClass.LARGE; }
    // Five MiB (5242880 bytes) of headroom that canSafelyAllocateBytes always keeps free below the
    // runtime maximum.
    heapBuffer = (1024 * 1024) * 5;

    logMemoryInfo();
  }

  private void initSystemInfo()
  {
    SystemInfo.initialize(context);

    AsyncDiscoveryImageView.calculateImageSizes();
  }

  /**
   * When no user is signed in, the unread count is set to 0 and no request is made. Otherwise the
   * response only passes its "config" object to AuthManager, and JSON errors are silently ignored.
   */
  public static void requestUserInformation()
  {
    // Don't hit the server if we have no user
    if (!AuthManager.get().isAuthenticated()) {
      unreadNotifications = 0;
    } else {
      GetRequest notificationsRequest = new GetRequest("/notifications_badge.json");

      RequestManager.executeHttpRequest(notificationsRequest, new AsyncHttpListener()
      {
        @Override
        public void onHttpResponse(Response res, Object data)
        {
          JSONObject json = (JSONObject) res.getProcessedResponse();

          if (json != null) {
            try {
              AuthManager.get().parseConfig(json.getJSONObject("config"));
            } catch (JSONException e) {

            }
          }
        }
      });
    }
  }

  /**
   * A count of zero also cancels the posted notification with the shared id, so the badge and the
   * system tray stay in step.
   */
  public static void setUnreadNotifications(int unreadCount) {
    unreadNotifications = unreadCount;

    if (unreadCount == 0) {
      NotificationManager notifManager = (NotificationManager)
          OblelioApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

      notifManager.cancel(OBLELIO_NOTIFICATION_ID);
    }
  }

  /**
   * Posting always uses the same id, so each call replaces the previous notification rather than
   * adding another one.
   */
  public static void updateSystemNotifications(Context context, String lastNotificationText) {
    NotificationManager notifManager = (NotificationManager)
        OblelioApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    Intent notificationIntent;
    PendingIntent contentIntent;
    String title;
    String notificationText;
    Notification notification;

    // TODO: Localize.
    title = unreadNotifications + " new " + (unreadNotifications == 1 ? "notification" : "notifications");
    notificationText = lastNotificationText;

    notificationIntent = new Intent(OblelioApplication.getAppContext(), NotificationsActivity.class);
    notificationIntent.putExtra("from_notification", true);
    // CLEAR_TOP with SINGLE_TOP brings an existing NotificationsActivity to the front rather than
    // stacking a new copy.
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    contentIntent = PendingIntent.getActivity(OblelioApplication.getAppContext(), 0, notificationIntent, 0);

    builder =
        new Notification.Builder(context).setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(title)
                            .setContentText(notificationText)
                            .setTicker(notificationText)
                            .setContentIntent(contentIntent);
    // build() is used above API 16; older releases use the deprecated getNotification().
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      notification = builder.build();
    } else {
      notification = builder.getNotification();
    }
    notifManager.notify(OBLELIO_NOTIFICATION_ID, notification);
  }

  public static int getUnreadNotifications() {
    return unreadNotifications;
  }

  /**
   * Expects three "numerator/denominator" parts. Example: "40/1,26/1,4632/100" gives 40 + 26/60 +
   * 46.32/3600 ≈ 40.4462. A null input or a non-numeric part returns 0.
   */
  public static double convertExifDmsToDecimal(String exifDms) {
    double decimal = 0;

    if (exifDms != null) {
      try {
        String[] latitudeDMS = exifDms.split(",", 3);
        String[] degree = latitudeDMS[0].split("/", 2);
        double degreeValue = Double.parseDouble(degree[0]) / Double.parseDouble(degree[1]);
        String[] minutes = latitudeDMS[1].split("/", 2);
        double minutesValue = Double.parseDouble(minutes[0]) / Double.parseDouble(minutes[1]);
        String[] seconds = latitudeDMS[2].split("/", 2);
        double secondsValue = Double.parseDouble(seconds[0]) / Double.parseDouble(seconds[1]);

        decimal = degreeValue + (minutesValue / 60.0d) + (secondsValue / 3600.0d);
      } catch (java.lang.NumberFormatException e) {
        e.printStackTrace();
      }
    }

    return decimal;
  }

  /**
   * The flag makes repeat calls do nothing, so the Mint session and callback are set up at most
   * once per process.
   */
  public static void initializeMint() {
    if (!mintInitialized) {
      mintInitialized = true;
      Context context = OblelioApplication.getAppContext();
      Mint.initAndStartSession(context, "YOUR_MINT_API_KEY");
      Mint.setMintCallback(new OblelioMintCallback(context));
    }
  }

  private RefWatcher refWatcher;

  /**
   * Null until onCreate reads the stored UUID.
   */
  private static String udid;

  private static String versionName = "";

  private static ActivityManager activityManager;

  private static int unreadNotifications;

  /**
   * Stays SMALL until initDeviceMemoryInfo buckets the reported memory class.
   */
  private static int deviceMemoryClass = Const.DeviceMemoryClass.SMALL;
  private static int deviceMemoryClassValue;

  private static Typeface defaultFont;
  private static Typeface defaultFontBold;

  private static ImageCache imageCache;
  /**
   * Zero until initDeviceMemoryInfo runs, so early calls to canSafelyAllocateBytes keep no
   * headroom.
   */
  private static long heapBuffer;
  private static Context context;
  private static boolean localeUseMetricUnits;
  private static boolean isDebugBuild;
  private static boolean mintInitialized;
}
