// Stand-in for the app's API server, which can't be had here: what the in-memory server holds, and
// the writes that change it (the same ones for the HTTP endpoints and for seeding from tests).
package com.oblelio.stubserver;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StubData {
    static final int DISCOVERY_COMMENT = 1, DISCOVERY_THANK = 2, USER_FOLLOW = 3,
            DISCOVERY_COMMENT_THREAD = 6, DISCOVERY_COMMENT_MENTION = 17,
            DISCOVERY_ADDED_TO_LIST = 20, SUPERFOLLOW_NEW_DISCOVERY = 28;

    static final class User {
        String id, email = "", password = "", displayName, hometown = "", website = "", bio = "";
        String loginMethod = "email", facebook, twitter, tumblr;
        boolean admin, termsAccepted;
        byte[] avatar;
        final Set<String> gcmRegIds = new LinkedHashSet<>();
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> superFollowing = new LinkedHashSet<>();
    }

    static final class Place {
        int id;
        String name, address;
        double lat, lng;
    }

    static final class Comment {
        String userId, body;
        long createdAt;
        final List<String> mentions = new ArrayList<>();
    }

    static final class Discovery {
        String id, userId, body, photoId, color, privacy;
        Place place;
        int width, height, views;
        double lat, lng;
        long createdAt, visitDate;
        boolean shareFb, shareTw, shareTu;
        final Set<String> thankers = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Lst {
        String id, title, ownerId;
        /** Discovery ids, newest addition first. */
        final List<String> items = new ArrayList<>();
    }

    static final class Note {
        int type;
        String toUserId, fromUserId, discoveryId, listId, url, body = "";
        long createdAt;
        boolean unread = true;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<Integer, Place> places = new LinkedHashMap<>();
    final Map<String, Discovery> discoveries = new LinkedHashMap<>();
    final Map<String, byte[]> photos = new LinkedHashMap<>();
    final Map<String, Lst> lists = new LinkedHashMap<>();
    /** Newest last. */
    final List<Note> notes = new ArrayList<>();
    int minimumAndroidVersion;
    private final SecureRandom random = new SecureRandom();
    /** Shared by every data set the server is reset to, so that no id is ever handed out twice. */
    private static long nextId = 1;

    private String newId(String prefix) {
        return prefix + Long.toString(nextId++, 36);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    User user(String id) {
        return id == null ? null : users.get(id);
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** id null gives a new short id. */
    User createUser(String id, String email, String password, String displayName,
            String loginMethod) {
        User u = new User();
        u.id = id != null ? id : newId("u");
        u.email = email == null ? "" : email.trim();
        u.password = password == null ? "" : password;
        u.displayName = displayName;
        u.loginMethod = loginMethod;
        users.put(u.id, u);
        return u;
    }

    /** A new token for the user, as every sign-in issues. */
    String issueToken(User u) {
        String token = "t" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        tokens.put(token, u.id);
        return token;
    }

    Place createPlace(String name, String address, double lat, double lng) {
        Place p = new Place();
        p.id = places.size() + 1;
        p.name = name;
        p.address = address == null ? "" : address;
        p.lat = lat;
        p.lng = lng;
        places.put(p.id, p);
        return p;
    }

    /** A known place with that name within 100 m, else a new one. */
    Place findOrCreatePlace(String name, double lat, double lng) {
        for (Place p : places.values()) {
            if (p.name.equalsIgnoreCase(name.trim()) && distanceKm(p.lat, p.lng, lat, lng) < 0.1) {
                return p;
            }
        }
        return createPlace(name.trim(), "", lat, lng);
    }

    Discovery createDiscovery(User owner, Place place, String body, byte[] photo, double lat,
            double lng, long visitDate) {
        Discovery d = new Discovery();
        d.id = newId("d");
        d.photoId = newId("p");
        d.userId = owner.id;
        d.place = place;
        d.body = body == null ? "" : body;
        d.lat = lat;
        d.lng = lng;
        d.createdAt = now();
        d.visitDate = visitDate;
        d.privacy = "private";
        setPhoto(d, photo);
        discoveries.put(d.id, d);
        for (User u : users.values()) {
            if (u.superFollowing.contains(owner.id)) {
                Note n = notify(SUPERFOLLOW_NEW_DISCOVERY, u.id, owner.id, d.id, null);
                if (n != null) {
                    n.url = "oblelio://discoveries/" + d.id;
                    n.body = d.body;
                }
            }
        }
        return d;
    }

    /** Stores the bytes and reads the size (for photo_dims) and average colour from them. */
    private void setPhoto(Discovery d, byte[] photo) {
        photos.put(d.photoId, photo);
        d.width = 306;
        d.height = 306;
        d.color = "FFFFFF";
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
            if (image != null) {
                d.width = image.getWidth();
                d.height = image.getHeight();
                long r = 0, g = 0, b = 0, n = 0;
                int stepX = Math.max(1, d.width / 16), stepY = Math.max(1, d.height / 16);
                for (int y = 0; y < d.height; y += stepY) {
                    for (int x = 0; x < d.width; x += stepX) {
                        int rgb = image.getRGB(x, y);
                        r += (rgb >> 16) & 0xff;
                        g += (rgb >> 8) & 0xff;
                        b += rgb & 0xff;
                        n++;
                    }
                }
                d.color = String.format(Locale.US, "%02X%02X%02X", r / n, g / n, b / n);
            }
        } catch (IOException e) {
            // Not an image ImageIO reads: keep the defaults.
        }
    }

    void deleteDiscovery(Discovery d) {
        discoveries.remove(d.id);
        photos.remove(d.photoId);
        for (Lst l : lists.values()) {
            l.items.remove(d.id);
        }
        notes.removeIf(n -> d.id.equals(n.discoveryId));
    }

    /** The user's discoveries, newest first. */
    List<Discovery> discoveriesOf(String userId) {
        List<Discovery> result = new ArrayList<>();
        for (Discovery d : discoveries.values()) {
            if (d.userId.equals(userId)) {
                result.add(0, d);
            }
        }
        return result;
    }

    int thanksReceived(String userId) {
        int count = 0;
        for (Discovery d : discoveries.values()) {
            if (d.userId.equals(userId)) {
                count += d.thankers.size();
            }
        }
        return count;
    }

    List<User> followersOf(String userId) {
        List<User> result = new ArrayList<>();
        for (User u : users.values()) {
            if (u.following.contains(userId)) {
                result.add(u);
            }
        }
        return result;
    }

    boolean follow(User from, User to) {
        if (from == to || !from.following.add(to.id)) {
            return false;
        }
        notify(USER_FOLLOW, to.id, from.id, null, null);
        return true;
    }

    void unfollow(User from, User to) {
        from.following.remove(to.id);
        from.superFollowing.remove(to.id);
    }

    void superFollow(User from, User to) {
        if (from != to) {
            follow(from, to);
            from.superFollowing.add(to.id);
        }
    }

    void thank(User u, Discovery d) {
        if (d.thankers.add(u.id)) {
            notify(DISCOVERY_THANK, d.userId, u.id, d.id, null);
        }
    }

    Comment comment(User u, Discovery d, String body, List<String> mentionIds) {
        Comment c = new Comment();
        c.userId = u.id;
        c.body = body;
        c.createdAt = now();
        for (String id : mentionIds) {
            if (users.containsKey(id) && !c.mentions.contains(id)) {
                c.mentions.add(id);
            }
        }
        Set<String> told = new HashSet<>();
        told.add(u.id);
        for (String id : c.mentions) {
            if (told.add(id)) {
                notify(DISCOVERY_COMMENT_MENTION, id, u.id, d.id, null).body = body;
            }
        }
        if (told.add(d.userId)) {
            notify(DISCOVERY_COMMENT, d.userId, u.id, d.id, null).body = body;
        }
        for (Comment earlier : d.comments) {
            if (told.add(earlier.userId)) {
                notify(DISCOVERY_COMMENT_THREAD, earlier.userId, u.id, d.id, null).body = body;
            }
        }
        d.comments.add(c);
        return c;
    }

    Lst createList(User owner, String id, String title) {
        Lst l = new Lst();
        l.id = id != null ? id : newId("l");
        l.title = title;
        l.ownerId = owner.id;
        lists.put(l.id, l);
        return l;
    }

    void addToList(Lst l, Discovery d) {
        if (l.items.contains(d.id)) {
            return;
        }
        l.items.add(0, d.id);
        if (!d.userId.equals(l.ownerId)) {
            notify(DISCOVERY_ADDED_TO_LIST, d.userId, l.ownerId, d.id, l.id);
        }
    }

    List<Lst> listsOf(String userId) {
        List<Lst> result = new ArrayList<>();
        for (Lst l : lists.values()) {
            if (l.ownerId.equals(userId)) {
                result.add(0, l);
            }
        }
        return result;
    }

    List<Lst> listsWith(String discoveryId) {
        List<Lst> result = new ArrayList<>();
        for (Lst l : lists.values()) {
            if (l.items.contains(discoveryId)) {
                result.add(l);
            }
        }
        return result;
    }

    /** No note when the user did it to their own things. */
    private Note notify(int type, String to, String from, String discoveryId, String listId) {
        if (to.equals(from)) {
            return null;
        }
        Note n = new Note();
        n.type = type;
        n.toUserId = to;
        n.fromUserId = from;
        n.discoveryId = discoveryId;
        n.listId = listId;
        n.createdAt = now();
        notes.add(n);
        return n;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
