// Stand-in for the Google Analytics v3 SDK (an analytics service that can't be had here).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds hit maps for EasyTracker.send; a null value leaves its key out, and build returns a copy.
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder put(String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action)
                .put("&el", label).put("&ev", value);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
        return new MapBuilder().put("&t", "timing").put("&utc", category).put("&utt", intervalMillis)
                .put("&utv", name).put("&utl", label);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
