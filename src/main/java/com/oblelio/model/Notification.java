package com.oblelio.model;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.oblelio.OblelioApplication;
import com.oblelio.util.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Data layer representing a Notification response from the server.
 */
public class Notification {

    public static final String TAG = "Notification";

    /**
     * Whitelist of types that setFromJSON accepts; every other type is rejected even when
     * NotificationType.get recognises its id.
     */
    public static boolean isTypeSupported(NotificationType type) {
        switch (type) {
            case DISCOVERY_COMMENT:
            case DISCOVERY_THANK:
            case DISCOVERY_COMMENT_THREAD:
            case DISCOVERY_COMMENT_MENTION:
            case USER_FOLLOW:
            case USER_JOINED:
            case DISCOVERY_ADDED_TO_LIST:
            case DISCOVERY_THANK_REFERRED:
            case LIST_THANK:
            case USER_EDUCATION:
            case SUPERFOLLOW_NEW_DISCOVERY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Each constant carries the numeric id found in the JSON "type" field. The ids have gaps
     * (12–16 and 26–27), and get throws for those.
     */
    public static enum NotificationType {
        DISCOVERY_COMMENT(1),
        DISCOVERY_THANK(2),
        USER_FOLLOW(3),
        USER_JOINED(4),
        DISCOVERY_HOT(5),
        DISCOVERY_COMMENT_THREAD(6),
        DISCOVERY_RECENT_NETWORK(7),
        DISCOVERY_NEW_NEARBY(8),
        DISCOVERY_FLAGGED(9),
        DISCOVERY_RETROVED(10),
        USER_EDUCATION(11),

        DISCOVERY_COMMENT_MENTION(17),
        LIST_THANK(18),
        DISCOVERY_THANK_REFERRED(19),
        DISCOVERY_ADDED_TO_LIST(20),
        LIST_COMMENT(21),
        LIST_COMMENT_THREAD(22),
        LIST_COMMENT_MENTION(23),
        KEYWORD_MATCH_ADDED_TO_LIST(24),
        LIST_SUBSCRIPTION_MATCH(25),
        SUPERFOLLOW_NEW_DISCOVERY(28);

        private final int id;

        NotificationType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        /**
         * Linear search over all constants. For example, get(20) returns DISCOVERY_ADDED_TO_LIST,
         * while get(12) throws IllegalArgumentException, which setFromJSON catches and turns into
         * a false result.
         */
        public static NotificationType get(int id) {
            for (NotificationType notificationType : NotificationType.values()) {
                if (notificationType.id == id) {
                    return notificationType;
                }
            }
            throw new IllegalArgumentException("Invalid id:" + id);
        }
    }

    private String body = "";
    private NotificationType mType;
    private User user = null;
    private Discovery discovery = null;
    private List list = null;
    private long timestamp = 0;
    /**
     * Stays true until setFromJSON reads the "unread" flag.
     */
    private boolean isRead = true;
    private String url;

    /**
     * Returns true only if the required keys parse, the type id is known and whitelisted, and the
     * per-type checks below pass. Fields assigned before a failure remain set.
     */
    public boolean setFromJSON(JSONObject notificationJSON) {
        try {
            JSONArray users = notificationJSON.optJSONArray("users");
            JSONArray discoveries = notificationJSON.optJSONArray("discoveries");
            JSONArray lists = notificationJSON.optJSONArray("lists");

            // When an array has several entries only the last is used; with three users, index 2
            // is parsed. The nested setFromJSON results are ignored, so an entry that only partly
            // parsed still counts as present.
            if (users != null && users.length() != 0) {
                JSONObject userJSON = users.getJSONObject(users.length() - 1); // get last
                this.user = new User();
                this.user.setFromJSON(userJSON);
            }
            if (discoveries != null && discoveries.length() != 0) {
                JSONObject discoveryJSON =
                        discoveries.getJSONObject(discoveries.length() - 1); // get last
                this.discovery = new Discovery();
                this.discovery.setFromJSON(discoveryJSON);
            }
            if (lists != null && lists.length() != 0) {
                JSONObject listJSON = lists.getJSONObject(lists.length() - 1); // get last
                this.list = new List();
                this.list.setFromJSON(listJSON);
            }

            // "created_at_ts", "type" and "unread" are required; if any is missing, getLong,
            // getInt or getBoolean throws JSONException and the method returns false. isRead is
            // the inverse of "unread".
            this.timestamp = notificationJSON.getLong("created_at_ts");
            this.mType = NotificationType.get(notificationJSON.getInt("type"));
            this.isRead = !notificationJSON.getBoolean("unread");
            // The null fallback leaves url null when the key is absent, which the
            // SUPERFOLLOW_NEW_DISCOVERY check relies on.
            this.url = notificationJSON.optString("url", null);

            // Without a fallback, optString yields an empty string when "body" is absent.
            this.body = notificationJSON.optString("body");

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            // If this is an unrecognized notification ID, ignore it.
            OblelioApplication.log(TAG, "Found an unsupported notification type. " + e.getMessage());
            return false;
        }

        if (!isTypeSupported(mType)) {
            return false;
        }

        // Checks that the parts each type needs were present in the JSON. getFormattedDescription
        // dereferences these parts without null checks.
        switch (mType) {
            case DISCOVERY_COMMENT:
            case DISCOVERY_THANK:
            case DISCOVERY_COMMENT_THREAD:
            case DISCOVERY_FLAGGED:
            case DISCOVERY_COMMENT_MENTION:
                if (this.discovery == null || this.user == null) {
                    return false;
                }
                break;
            case DISCOVERY_HOT:
                if (this.discovery == null) {
                    return false;
                }
                break;
            case DISCOVERY_THANK_REFERRED:
            case LIST_THANK:
                if (this.user == null || this.list == null) {
                    return false;
                }
                if (this.body == null) {
                    return false;
                }
                break;
            case USER_FOLLOW:
            case USER_JOINED:
                if (this.user == null) {
                    return false;
                }
                break;
            // These types are always rejected.
            case DISCOVERY_RECENT_NETWORK:
            case DISCOVERY_NEW_NEARBY:
            case DISCOVERY_RETROVED:
                return false;
            case DISCOVERY_ADDED_TO_LIST:
                if (this.discovery == null || this.list == null) {
                    return false;
                }
                if (this.user == null || this.list == null) {
                    return false;
                }
                if (this.body == null) {
                    return false;
                }
                break;
            case LIST_COMMENT:
            case LIST_COMMENT_THREAD:
            case LIST_COMMENT_MENTION:
            case KEYWORD_MATCH_ADDED_TO_LIST:
            case LIST_SUBSCRIPTION_MATCH:
                return false;
            case USER_EDUCATION:
                if (this.body == null) {
                    return false;
                }
                break;
            case SUPERFOLLOW_NEW_DISCOVERY:
                if (this.url == null || this.body == null) {
                    return false;
                }
                if (this.user == null || this.discovery == null) {
                    return false;
                }
                break;
            default:
                // We don't want to show any other new notifications.
                OblelioApplication.logError(TAG, "Unsupported Notification type found");
                return false;
        }

        return true;
    }

    /**
     * USER_FOLLOW and USER_JOINED share NOTIF_FOLLOW, and DISCOVERY_THANK_REFERRED and LIST_THANK
     * share NOTIF_THANK_LIST_DISCO. SUPERFOLLOW_NEW_DISCOVERY always returns true without
     * consulting preferences, and unmapped types return false. A preference that was never saved
     * counts as enabled.
     */
    public static boolean shouldGeneratePushNotification(SharedPreferences prefs,
            NotificationType type) {
        String pref;
        boolean defaultPref = true;

        switch (type) {
            case DISCOVERY_COMMENT:
                pref = Const.Preferences.NOTIF_COMMENT;
                break;
            case DISCOVERY_THANK:
                pref = Const.Preferences.NOTIF_THANKS;
                break;
            case DISCOVERY_COMMENT_THREAD:
                pref = Const.Preferences.NOTIF_REPLIES;
                break;
            case DISCOVERY_COMMENT_MENTION:
                pref = Const.Preferences.NOTIF_MENTIONS;
                break;
            case DISCOVERY_ADDED_TO_LIST:
                pref = Const.Preferences.NOTIF_LIST_ADD;
                break;
            case USER_FOLLOW:
                pref = Const.Preferences.NOTIF_FOLLOW;
                break;
            case USER_JOINED:
                pref = Const.Preferences.NOTIF_FOLLOW;
                break;
            case DISCOVERY_THANK_REFERRED:
                pref = Const.Preferences.NOTIF_THANK_LIST_DISCO;
                break;
            case LIST_THANK:
                pref = Const.Preferences.NOTIF_THANK_LIST_DISCO;
                break;
            case USER_EDUCATION:
                pref = Const.Preferences.NOTIF_ANNOUNCEMENTS;
                break;
            case SUPERFOLLOW_NEW_DISCOVERY:
                return true;
            case DISCOVERY_FLAGGED:
            case DISCOVERY_HOT:
            case DISCOVERY_RECENT_NETWORK:
            case DISCOVERY_NEW_NEARBY:
            case DISCOVERY_RETROVED:
            case LIST_COMMENT:
            case LIST_COMMENT_THREAD:
            case LIST_COMMENT_MENTION:
            case KEYWORD_MATCH_ADDED_TO_LIST:
            case LIST_SUBSCRIPTION_MATCH:
            default:
                return false;
        }
        return prefs.getBoolean(pref, defaultPref);
    }

    /**
     * Call only after a successful setFromJSON: switching on a null mType throws
     * NullPointerException, and most cases dereference user, discovery or list directly. Types
     * without a template return "".
     */
    public String getFormattedDescription() {
        String formattedDescription = "";
        switch (mType) {
            case DISCOVERY_COMMENT:
                formattedDescription = getLink(user) + " commented on your " + getLink(discovery)
                        + " discovery";
                break;
            case DISCOVERY_THANK:
                formattedDescription = getLink(user) + " thanked you for your "
                        + getLink(discovery) + " discovery";
                break;
            case DISCOVERY_COMMENT_THREAD:
                // If the commenter's display name equals the discovery's username, the short
                // "replied on" form is used; otherwise the owner is named as well, e.g. "A also
                // commented on B's discovery C".
                if (user.getDisplayName().equals(discovery.getUsername())) {
                    formattedDescription = getLink(user) + " replied on " + getLink(discovery);
                } else {
                    formattedDescription = getLink(user) + " also commented on "
                            + getLink(discovery.getUser()) + "'s discovery " + getLink(discovery);
                }
                break;
            case DISCOVERY_COMMENT_MENTION:
                formattedDescription = getLink(user) + " mentioned you in "
                        + getLink(discovery.getUser()) + "'s " + getLink(discovery) + " discovery";
                break;
            case DISCOVERY_ADDED_TO_LIST:
                formattedDescription = getLink(user) + " added your discovery to their "
                        + getLink(list) + " list.";
                break;
            case USER_FOLLOW:
                formattedDescription = getLink(user) + " is now following you.";
                break;
            case USER_JOINED:
                formattedDescription = getLink(user) + " joined oblelio. You are now following "
                        + getLink(user);
                break;
            case DISCOVERY_THANK_REFERRED:
                formattedDescription = getLink(user) + " thanked a discovery from your "
                        + getLink(list) + " list";
                break;
            // These types leave the description empty.
            case LIST_THANK:
            case DISCOVERY_HOT:
            case KEYWORD_MATCH_ADDED_TO_LIST:
            case DISCOVERY_FLAGGED:
            case DISCOVERY_NEW_NEARBY:
            case DISCOVERY_RECENT_NETWORK:
            case DISCOVERY_RETROVED:
            case LIST_COMMENT:
            case LIST_COMMENT_THREAD:
            case LIST_COMMENT_MENTION:
            case LIST_SUBSCRIPTION_MATCH:
                break;
            case USER_EDUCATION:
                // An announcement may come with no user; its body is then the whole text.
                formattedDescription = user == null ? "" : getLink(user);
                break;
            case SUPERFOLLOW_NEW_DISCOVERY:
                formattedDescription =
                        getLink(user) + " posted a new discovery: " + getLink(discovery);
                break;
        }
        return formattedDescription;
    }

    /**
     * The timestamp is in seconds and is multiplied by 1000 to get milliseconds; a resolution of 0
     * allows the finest unit. For example, a timestamp 120 seconds in the past gives text such as
     * "2 minutes ago".
     */
    public String getCreatedAtRelative() {
        return DateUtils.getRelativeTimeSpanString(getTimestamp() * 1000L,
                System.currentTimeMillis(), 0).toString();
    }

    public NotificationType getType() {
        return mType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String newBody) {
        this.body = newBody;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getUrl() {
        return url;
    }

    public Discovery getDiscovery() {
        return discovery;
    }

    public User getUser() {
        return user;
    }

    public List getList() {
        return list;
    }

    /**
     * Builds a bold link to the discovery from its id and place name, both HTML-escaped so they
     * cannot break the markup.
     */
    private String getLink(Discovery discovery) {
        return "<b><a href=\"oblelio://discoveries/" + htmlEncode(discovery.getId()) + "\">"
                + htmlEncode(discovery.getPlaceName()) + "</a></b>";
    }

    /**
     * Same link form as the discovery overload, using the user's id and display name.
     */
    private String getLink(User user) {
        return "<b><a href=\"oblelio://users/" + htmlEncode(user.getId()) + "\">"
                + htmlEncode(user.getDisplayName()) + "</a></b>";
    }

    /**
     * Same link form, using the list's id and title.
     */
    private String getLink(List list) {
        return "<b><a href=\"oblelio://lists/" + htmlEncode(list.getId()) + "\">"
                + htmlEncode(list.getTitle()) + "</a></b>";
    }

    /**
     * String.valueOf turns null into the text "null" before escaping, so a missing id or label
     * appears as that word rather than throwing.
     */
    private static String htmlEncode(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
