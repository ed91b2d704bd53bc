/*
 * Checks how Discovery.setFromJSON reads server JSON: the thanked flag may come as a number or a
 * boolean, the slug, place name and thank count are filled from it, and the parse returns false
 * when the vicinity key is missing.
 */
package com.oblelio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the app reads a discovery from the server's JSON. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJsonTest {
    /**
     * Builds a fresh object on each call, so the puts and the remove in one test never leak into
     * another parse; it has no user object and no thanked key.
     */
    private static JSONObject discovery() throws Exception {
        return new JSONObject("{\"id\":\"d1\",\"status\":\"public\",\"user_id\":\"u1\",\"url\":\"http://x/d/coffee-spot\","
                + "\"body\":\"Great coffee\",\"user_name\":\"Ann\",\"vicinity\":\"Brooklyn\",\"created_at_ts\":1,"
                + "\"visit_date_ts\":1,\"hot\":false,\"list_count\":2,\"photo_id\":\"p1\",\"thank_count\":3,"
                + "\"place\":{\"id\":7,\"name\":\"Cafe\",\"location\":{\"lat\":40.5,\"lng\":-74.25}}}");
    }

    @Test
    public void thankedMayBeAnIntOrABoolean() throws Exception {
        Discovery d = new Discovery();
        // A true result means the parse succeeded, and the number 1 reads as thanked.
        assertTrue(d.setFromJSON(discovery().put("thanked", 1)));
        assertTrue(d.isThanked());
        // The same Discovery is parsed again, so 0 must overwrite the earlier thanked state.
        d.setFromJSON(discovery().put("thanked", 0));
        assertFalse(d.isThanked());
        d.setFromJSON(discovery().put("thanked", true));
        assertTrue(d.isThanked());
        assertEquals("coffee-spot", d.getSlug());
        // The name comes from the nested place object, not from the top level.
        assertEquals("Cafe", d.getPlaceName());
        assertEquals(3, d.getThankCount());
        // Without a user object, a minimal user is built from user_id and user_name.
        assertEquals("Ann", d.getUser().getDisplayName());
    }

    @Test
    public void aMissingRequiredKeyFailsTheParse() throws Exception {
        JSONObject json = discovery();
        json.remove("vicinity");
        assertFalse(new Discovery().setFromJSON(json));
    }
}
