/*
 * Queries a public geocoding endpoint by address, outside the Oblelio server, with cache reads and
 * writes turned off.
 */
package com.oblelio.net;

import android.net.Uri;

public class GeocodeRequest extends GetRequest
{
    public GeocodeRequest(final String query)
    {
        super("http://maps.googleapis.com", "/maps/api/geocode/json");
        setParam("address", Uri.encode(query));
        setParam("sensor", "true");
        setShouldCacheResults(false);
        setShouldHitCache(false);
    }
}
