/*
 * Holds app-wide constants grouped into nested final classes by area: preference keys, activity
 * request codes, image and memory sizes, time spans, distances, server endpoints and user roles.
 * Each holder has a private constructor and only static fields, so it is referenced by name and
 * never instantiated.
 */
package com.oblelio.util;

public final class Const {

    public static final String MINT_API_ID = "YOUR_MINT_API_ID";

    public static final String OBLELIO_VERSION = "2.4.9";
    /**
     * DiskCache opens its cache with this number as the app version, so changing it discards all
     * stored disk cache entries on the next start.
     */
    public static final int OBLELIO_VERSION_NUMBER = 4;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Private constructor blocks instantiation of the holder.
     */
    private Const() {

    }

    public final class Bundle {
        private Bundle() {

        }

        public static final String MAIN_CAMERA_BUTTON = "mainCameraButton";
    }

    public final class Preferences {

        private Preferences() {
        }

        /**
         * Name of the private preferences file that OblelioGcmListenerService reads notification
         * settings from; RegistrationIntentService keeps its sent token in the default preferences
         * instead.
         */
        public static final String PREFS_FILE = "OblelioPreferences";
        public static final String FIRST_LAUNCH_PREF = "first-launch";
        public static final String APP_VERSION = "app-version";
        public static final String SHOW_SWIPE_HINT = "show-swipe-hint";
        public static final String KILL_SWITCH = "kill-switch";

        public static final String UUID_PREF = "installation-uuid";

        public static final String THANK_COUNT = "thank-count";
        public static final String SHARE_FACEBOOK = "share-facebook";
        public static final String SHARE_TWITTER = "share-twitter";
        public static final String SHARE_TUMBLR = "share-tumblr";

        public static final String LOCATION_SERVICES_DENIED = "location-services-denied";

        public static final String C2DM_REGISTRATION_PREF = "c2dm-registration";
        public static final String NOTIF_REPLIES = "notification-replies";
        public static final String NOTIF_THANKS = "notifications-thanks";
        public static final String NOTIF_FOLLOW = "notifications-follow";
        public static final String NOTIF_COMMENT = "notification-comment";
        public static final String NOTIF_LIST_ADD = "notification-list-add";
        public static final String NOTIF_THANK_LIST_DISCO = "notifications-thank-list-disco";
        public static final String NOTIF_MENTIONS = "notifications-mentions";
        public static final String NOTIF_ANNOUNCEMENTS = "notification-announcements";
    }

    public final class Activity {
        private Activity() {

        }

        public final class BundleKeys {
            public static final String EDIT_MODE = "EditMode";
            public static final String PRE_EXISTING = "PreexistingDiscovery";

            private BundleKeys() {
            }
        }

        public final class Record {
            private Record() {
            }

            /**
             * Request codes for the Record flow share values with the outer Activity codes: 3 and
             * 4 appear in both sets with different meanings, so a result handler has to know which
             * set it is matching against.
             */
            public static final int IMAGE_CAPTURE = 3;
            public static final int IMAGE_FROM_GALLERY = 4;
            public static final int IMAGE_FROM_GALLERY_KITKAT = 6;
            public static final int REVIEW_DISCOVERY = 20;
            public static final int LOCATE_PHOTO = 10;
        }

        public static final int JUMP_TO = 44;
        public static final int DISCOVERY_DETAILS = 47;

        public static final int IMAGE_CAPTURE = 1;
        public static final int IMAGE_SELECT = 3;
        public static final int IMAGE_CROP = 4;

        /**
         * Intent extra key rather than a request code, although it sits among them.
         */
        public static final String LOGIN_GOES_HOME = "com.oblelio.shouldGoHome";
        public static final int AUTH_LOGIN_ACTION = 5;
        public static final int AUTH_EMAIL = 21;
        public static final int AUTH_FACEBOOK = 22;
        public static final int AUTH_TWITTER = 23;
        public static final int AUTH_TUMBLR = 24;
        public static final String USER_COUNT_KEY = "users";
        public static final String TITLE_KEY = "title";

    }

    public final class TagMask {
        private TagMask() {
        }

        /**
         * Descending powers of ten, from 10^5 for FEED down to 10^2 for DISCOVERY_DETAIL, each one
         * decimal digit position apart.
         */
        public static final int FEED = 100000;
        public static final int GRID = 10000;
        public static final int USER_DETAIL = 1000;
        public static final int DISCOVERY_DETAIL = 100;
    }

    public final class Image {

        public static final int USER_LARGE_SIZE = 100;
        public static final int USER_THUMBNAIL_SIZE = 30;
        /**
         * RGB_565 packs 5+6+5 bits into 16 bits, and ARGB_8888 uses 8 bits for each of four
         * channels, making 32 bits. For example, a 100x100 ARGB_8888 image needs 100*100*4 = 40000
         * bytes.
         */
        public static final int RGB_565_BYTES_PER_PIXEL = 2;
        public static final int ARGB_8888_BYTES_PER_PIXEL = 4;
        public static final int IMAGE_TYPE_WEB = 0;
        public static final int IMAGE_TYPE_CONTENT = 1;
        public static final int IMAGE_TYPE_LOCAL_FILE = 2;
        public static final int MAX_IMAGE_SIZE_MB = 4;
        public static final int QUALITY = 100;
        /**
         * Rotation angles in degrees, in quarter-turn steps.
         */
        public static final int ORIENTATION_0 = 0;
        public static final int ORIENTATION_90 = 90;
        public static final int ORIENTATION_180 = 180;
        public static final int ORIENTATION_270 = 270;

        private Image() {

        }
    }

    public final class Http {
        private Http() {
        }

        /**
         * Standard ports for HTTPS and HTTP.
         */
        public static final int HTTPS_SOCKET = 443;
        public static final int HTTP_SOCKET = 80;
        public static final String SERVER = "https://api.photoapp.example";
        public static final String STAGING_SERVER = "http://staging1.photoapp-test.example";
        public static final String ANDERSON_SERVER = "http://10.0.1.13:3000";
        /**
         * HTTP status code for an unauthorized response.
         */
        public static final int ERROR_UNAUTHORIZED = 401;
    }

    public final class UserRoles {
        private UserRoles() {

        }

        public static final String ADMIN = "Admin";
        public static final String CREATOR = "Member(creator)";
        public static final String MEMBER = "Member(non-creator)";
        public static final String UNREGISTERED = "Unregistered";
    }

    public final class Memory {
        private Memory() { }

        /**
         * The number of bytes in a kilobyte.
         */
        public static final long KILOBYTE = 1024;

        /**
         * The number of bytes in a megabyte.
         */
        public static final long MEGABYTE = KILOBYTE * KILOBYTE;

        /**
         * The maximum disk cache size.
         */
        public static final long MAX_DISK_CACHE = 40;
    }

    public final class Time {
        private Time() {
        }

        /**
         * Durations in milliseconds, e.g. TEN_MINUTES = 10 * 60 * 1000 = 600000 and SIXTY_MINUTES
         * = 60 * 60 * 1000 = 3600000, all well within int range.
         */
        public static final int TEN_MINUTES = 600000;
        public static final int FIVE_MINUTES = 300000;
        public static final int ONE_MINUTE = 60000;
        public static final int SIXTY_MINUTES = 3600000;
        public static final int FIFTEEN_SECONDS = 15000;
        public static final int EIGHT_HUNDRED_MS = 800;
        public static final int ONE_SECOND = 1000;
        /**
         * Divisor from milliseconds to seconds, e.g. FIFTEEN_SECONDS gives 15000 / 1000 = 15.
         */
        public static final int MS_TO_SECONDS = 1000;
    }

    public final class DeviceMemoryClass {
        private DeviceMemoryClass() { }

        /**
         * Ascending tiers SMALL < REGULAR < LARGE, each 8 apart.
         */
        public static final int SMALL = 16;
        public static final int REGULAR = 24;
        public static final int LARGE = 32;
    }

    public final class Distance {
        private Distance() {
        }

        /**
         * One mile is 1.609344 km. The reverse factor 0.621371 is its reciprocal rounded to six
         * places, so converting there and back gives about 0.9999997 of the starting value, not
         * exactly 1.
         */
        public static final double MILES_TO_KILOMETERS_MULT = 1.609344;
        public static final double KILOMETERS_TO_MILES_MULT = 0.621371;
        public static final float REFRESH_DISTANCE = (float) 200.0;
    }

    public final class Endpoints {
        private Endpoints() { }
        /**
         * The query string ends with "location=", so callers append the location value directly;
         * the path already carries the version parameter.
         */
        public static final String NEARBY = "/discoveries/fast_nearby.json?version=6&location=";
    }
    
    public static final String FEEDBACK_EMAIL = "mailto:feedback@service.example";
}
