/*
 * Builds place searches on the new-places endpoint, either around a coordinate within a fixed
 * radius of 1000 with an optional text query, or by text alone across all types.
 */
package com.oblelio.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PlaceRequest extends GetRequest
{
    private static final String RADIUS = "1000";

    public PlaceRequest(double latitude, double longitude)
    {
        this(null, latitude, longitude);
    }

    public PlaceRequest(String query, double latitude, double longitude)
    {
        setEndpoint("/search/new_places.json");
        if (query != null)
        {
            try
            {
                // URLEncoder turns spaces into "+"; UTF-8 is always supported, so the wrap only
                // satisfies the checked exception.
                setParam("q", URLEncoder.encode(query, "UTF-8"));
            } catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }
        // Latitude 37.5 and longitude -122.25 give "37.5,-122.25".
        final String location = Double.toString(latitude) + "," + Double.toString(longitude);
        setParam("location", location);
        setParam("radius", RADIUS);
        setParam("insert_city", "true");
    }

    public PlaceRequest(String query)
    {
        setEndpoint("/search/new_places.json");
        if (query != null)
        {
            try
            {
                setParam("q", URLEncoder.encode(query, "UTF-8"));
            } catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }
        setParam("allow_all_types", "true");
    }
}
