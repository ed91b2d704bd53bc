// Stand-in for the app's API server, which can't be had here: a small in-memory HTTP server that
// answers every request the app makes from the data it was sent, and the outside hosts the app
// names (photo host, avatar hosts, geocoder), which it reaches through the HTTP proxy setting.
package com.oblelio.stubserver;

import com.oblelio.stubserver.StubData.Comment;
import com.oblelio.stubserver.StubData.Discovery;
import com.oblelio.stubserver.StubData.Lst;
import com.oblelio.stubserver.StubData.Note;
import com.oblelio.stubserver.StubData.Place;
import com.oblelio.stubserver.StubData.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** The lists NearbyFragment names, owned by the editorial user. */
    public static final String FOOD_LIST = "4f6ba648e3bdae10f2000001";
    public static final String OUTDOOR_LIST = "4f6ba6c9e3bdae10f2000003";
    public static final String ART_LIST = "4f6ba6a5e3bdae10f2000002";
    public static final String EDITORS_ID = "editors";

    private static final String PHOTO_HOST = "http://media1.photohost.example/T/";
    private static final String AVATAR_HOST = "http://photos.example/prod.aws/members/";
    private static final Pattern ID_ROUTE =
            Pattern.compile("/(users|discoveries|lists)/([0-9a-z]+)(\\.json|/[a-z_]+(\\.json)?)");
    private static final Pattern PHOTO_PATH = Pattern.compile("/T/([^/]+)/[^/]+\\.jpg");
    private static final Pattern AVATAR_PATH =
            Pattern.compile("/prod\\.aws/members/([^/]+)/facebook/[^/]+\\.jpg");

    private volatile StubData data;
    /** "METHOD host/path" of each request since the last reset, oldest first. */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public StubServer() {
        reset();
    }

    /** Forgets all it was sent; the editorial user and the category lists are made anew. */
    public synchronized void reset() {
        data = new StubData();
        synchronized (seen) {
            seen.clear();
        }
        User editors = data.createUser(EDITORS_ID, "editors@oblelio.example", "", "Oblelio Editors",
                "email");
        data.createList(editors, FOOD_LIST, "Food");
        data.createList(editors, OUTDOOR_LIST, "Outdoor");
        data.createList(editors, ART_LIST, "Art");
    }

    /** Binds 127.0.0.1 on the given port (0: a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** For example "http://127.0.0.1:PORT". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- Seeding and reading, for tests and the start class ----------------------------------

    /** "METHOD host/path" of each request since the last reset, oldest first. */
    public List<String> requests() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    public void setMinimumAndroidVersion(int versionCode) {
        synchronized (data) {
            data.minimumAndroidVersion = versionCode;
        }
    }

    /** An email account, as an email sign-up makes it; returns the user id. */
    public String addUser(String email, String password, String displayName) {
        synchronized (data) {
            return data.createUser(null, email, password, displayName, "email").id;
        }
    }

    /** A new auth token for the user, as a sign-in issues it. */
    public String signIn(String userId) {
        synchronized (data) {
            return data.issueToken(existing(data.user(userId), userId));
        }
    }

    public void setAdmin(String userId, boolean admin) {
        synchronized (data) {
            existing(data.user(userId), userId).admin = admin;
        }
    }

    public void setTermsAccepted(String userId, boolean accepted) {
        synchronized (data) {
            existing(data.user(userId), userId).termsAccepted = accepted;
        }
    }

    public int addPlace(String name, String address, double lat, double lng) {
        synchronized (data) {
            return data.createPlace(name, address, lat, lng).id;
        }
    }

    /** As the app's upload would post it from the place (photo taken there); returns its id. */
    public String addDiscovery(String userId, int placeId, String body, byte[] jpeg) {
        synchronized (data) {
            User u = existing(data.user(userId), userId);
            Place p = data.places.get(placeId);
            u.termsAccepted = true;
            return data.createDiscovery(u, p, body, jpeg, p == null ? 0 : p.lat,
                    p == null ? 0 : p.lng, StubData.now()).id;
        }
    }

    /** The photo colour the server sends for the discovery (hex digits, no '#'). */
    public void setColor(String discoveryId, String color) {
        synchronized (data) {
            data.discoveries.get(discoveryId).color = color;
        }
    }

    public String addList(String userId, String title) {
        synchronized (data) {
            return data.createList(existing(data.user(userId), userId), null, title).id;
        }
    }

    /** Adds the discovery as the list's owner would. */
    public void addToList(String listId, String discoveryId) {
        synchronized (data) {
            data.addToList(existing(data.lists.get(listId), listId),
                    existing(data.discoveries.get(discoveryId), discoveryId));
        }
    }

    public void follow(String followerId, String followedId) {
        synchronized (data) {
            data.follow(existing(data.user(followerId), followerId),
                    existing(data.user(followedId), followedId));
        }
    }

    public void superFollow(String followerId, String followedId) {
        synchronized (data) {
            data.superFollow(existing(data.user(followerId), followerId),
                    existing(data.user(followedId), followedId));
        }
    }

    public void thank(String userId, String discoveryId) {
        synchronized (data) {
            data.thank(existing(data.user(userId), userId),
                    existing(data.discoveries.get(discoveryId), discoveryId));
        }
    }

    public void comment(String userId, String discoveryId, String body) {
        synchronized (data) {
            data.comment(existing(data.user(userId), userId),
                    existing(data.discoveries.get(discoveryId), discoveryId), body,
                    new ArrayList<>());
        }
    }

    /** A note to the user from no one, of the type, with only a body and a link (an announcement). */
    public void addNote(String userId, int type, String body, String url) {
        synchronized (data) {
            Note n = new Note();
            n.type = type;
            n.toUserId = existing(data.user(userId), userId).id;
            n.body = body;
            n.url = url;
            n.createdAt = StubData.now();
            data.notes.add(n);
        }
    }

    /** The discovery as its owner sees it, plus privacy and share_fb/tw/tu; null if none. */
    public JSONObject discovery(String id) {
        synchronized (data) {
            Discovery d = data.discoveries.get(id);
            try {
                return d == null ? null : discoveryJson(d, data.user(d.userId), null)
                        .put("privacy", d.privacy).put("share_fb", d.shareFb)
                        .put("share_tw", d.shareTw).put("share_tu", d.shareTu);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The user as they see themselves, plus login_method, is_admin, terms_accepted, sharing,
     * has_avatar, gcm_reg_ids, following and super_following (ids); null if none.
     */
    public JSONObject user(String id) {
        synchronized (data) {
            User u = data.user(id);
            try {
                return u == null ? null : userJson(u, u).put("login_method", u.loginMethod)
                        .put("is_admin", u.admin).put("terms_accepted", u.termsAccepted)
                        .put("sharing", sharing(u)).put("has_avatar", u.avatar != null)
                        .put("gcm_reg_ids", new JSONArray(u.gcmRegIds))
                        .put("following", new JSONArray(u.following))
                        .put("super_following", new JSONArray(u.superFollowing));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The list with its discovery ids ("items", newest addition first); null if none. */
    public JSONObject list(String id) {
        synchronized (data) {
            Lst l = data.lists.get(id);
            try {
                return l == null ? null : listJson(l).put("items", new JSONArray(l.items));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user's notifications as /notifications.json gives them, newest first. */
    public JSONArray notifications(String userId) {
        synchronized (data) {
            try {
                return notesJson(existing(data.user(userId), userId), 0, Integer.MAX_VALUE);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ids of the user's discoveries (all users' when null), newest first. */
    public List<String> discoveryIds(String userId) {
        synchronized (data) {
            List<String> ids = new ArrayList<>();
            for (Discovery d : data.discoveries.values()) {
                if (userId == null || userId.equals(d.userId)) {
                    ids.add(0, d.id);
                }
            }
            return ids;
        }
    }

    /** A solid-colour JPEG, e.g. jpeg(612, 612, 0x3366cc). */
    public static byte[] jpeg(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static <T> T existing(T value, Object id) {
        if (value == null) {
            throw new IllegalArgumentException("No such id: " + id);
        }
        return value;
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            // Proxied requests carry an absolute URI; the Host header names the host either way.
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + host + uri.getRawPath());
            }
            synchronized (data) {
                if (host.equals("127.0.0.1") || host.equals("localhost")) {
                    reply = api(exchange.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(),
                            exchange.getRequestHeaders().getFirst("Content-Type"), body);
                } else {
                    reply = outside(host, uri.getPath(), uri.getRawQuery());
                }
            }
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JSONObject body) {
        return json(200, body);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    private static Reply error(int status, String message) {
        try {
            return json(status, new JSONObject().put("status", "ERROR").put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply jpegReply(byte[] bytes) {
        return new Reply(200, "image/jpeg", bytes);
    }

    private Reply api(String method, String path, String query, String contentType, byte[] body)
            throws Exception {
        Params p = new Params();
        p.addQuery(query);
        p.addBody(contentType, body);
        if ("POST".equals(method) && "put".equalsIgnoreCase(p.get("_method"))) {
            method = "PUT";
        }
        String token = p.get("auth_token", "");
        User me = data.user(data.tokens.get(token));
        if (!token.isEmpty() && me == null) {
            throw new HttpError(401, "Unknown auth_token");
        }

        switch (method + " " + path) {
            case "GET /notifications_badge.json":
                signedIn(me);
                JSONArray following = new JSONArray();
                for (String id : me.following) {
                    following.put(tag(data.user(id)));
                }
                return ok(ok().put("config", new JSONObject().put("sharing", sharing(me))
                        .put("following_users", following)));
            case "GET /app/configuration.json":
                return ok(ok().put("results",
                        new JSONObject().put("android", data.minimumAndroidVersion)));
            case "GET /terms_accepted":
                return ok(ok().put("terms_accepted", signedIn(me).termsAccepted));
            case "POST /terms_accepted":
                signedIn(me).termsAccepted = true;
                return ok(ok());
            case "POST /register_gcm":
                String regId = p.get("gcm_reg_id", "");
                if (regId.isEmpty()) {
                    throw refused("gcm_reg_id missing");
                }
                signedIn(me).gcmRegIds.add(regId);
                return ok(ok());
            case "GET /users/token_from_fbac":
            case "POST /users/add_facebook":
                return facebook(me, p.get("fbac", ""));
            case "POST /users/token_from_twitter_username_password":
            case "POST /users/add_twitter":
            case "POST /users/add_tumblr":
                return network(me, path.contains("tumblr") ? "tumblr" : "twitter", p);
            case "POST /users/token_from_email_password":
                return email(p.get("email", ""), p.get("password", ""), p.get("display_name"));
            case "POST /users/reset_password":
                return data.userByEmail(p.get("email", "")) == null
                        ? ok(new JSONObject().put("status", "ERROR")
                                .put("message", "No account uses that email"))
                        : ok(ok());
            case "GET /users/search.json":
                String q = p.get("q", "").toLowerCase(Locale.ROOT);
                List<User> found = new ArrayList<>();
                for (User u : data.users.values()) {
                    if (u.displayName.toLowerCase(Locale.ROOT).contains(q)) {
                        found.add(u);
                    }
                }
                found.sort(Comparator.comparing(u -> u.displayName.toLowerCase(Locale.ROOT)));
                return ok(users(page(found, p, 50), me));
            case "GET /users/suggested.json":
                return ok(users(page(suggested(me), p, 50), me));
            case "GET /discoveries/top.json":
                return ok(ok().put("results", explore()));
            case "GET /discoveries/fast_recent.json":
            case "GET /discoveries/whats_new.json":
                return ok(feed(discoveryIds(null), p, me, false));
            case "GET /discoveries/fast_recent_network.json":
                signedIn(me);
                List<String> network = new ArrayList<>();
                for (Discovery d : data.discoveries.values()) {
                    if (me.following.contains(d.userId)) {
                        network.add(0, d.id);
                    }
                }
                return ok(feed(network, p, me, false));
            case "GET /discoveries/fast_nearby.json":
                return ok(feed(discoveryIds(null), p, me, true));
            case "POST /discoveries.json":
                return upload(signedIn(me), null, p);
            case "POST /lists.json":
                String title = p.get("list[title]", "").trim();
                Lst created = data.createList(signedIn(me), null,
                        title.length() < 3 ? "Untitled" : title);
                Discovery first = data.discoveries.get(p.get("list_entry[item_id]", ""));
                if (first != null) {
                    data.addToList(created, first);
                }
                return ok(ok().put("results", new JSONObject().put("list", listJson(created))));
            case "GET /notifications.json":
                return ok(ok().put("results", new JSONObject().put("notifications",
                        notesJson(signedIn(me), p.getInt("offset", 0), p.getInt("limit", 25)))));
            case "POST /notifications/mark_read.json":
                signedIn(me);
                for (Note n : data.notes) {
                    if (n.toUserId.equals(me.id)) {
                        n.unread = false;
                    }
                }
                return ok(ok());
            case "GET /search/new_places.json":
                return ok(ok().put("results", new JSONObject().put("places",
                        places(p.get("q", ""), location(p), p.getDouble("radius", 0) / 1000))));
            default:
                break;
        }

        Matcher m = ID_ROUTE.matcher(path);
        if (!m.matches()) {
            throw new HttpError(404, "No such endpoint: " + method + " " + path);
        }
        String id = m.group(2);
        String route = method + " /" + m.group(1) + "/{id}" + m.group(3);
        if (m.group(1).equals("users")) {
            return user(route, found(data.user(id), "user"), me, p);
        } else if (m.group(1).equals("discoveries")) {
            return discovery(route, found(data.discoveries.get(id), "discovery"), me, p);
        }
        Lst l = found(data.lists.get(id), "list");
        switch (route) {
            case "GET /lists/{id}.json":
                JSONObject results = feed(l.items, p, me, location(p) != null);
                results.getJSONObject("results").put("list", listJson(l));
                return ok(results);
            case "POST /lists/{id}/add_item.json":
                mine(me, l.ownerId);
                data.addToList(l, found(data.discoveries.get(p.get("list_entry[item_id]", "")),
                        "discovery"));
                return ok(ok().put("results", new JSONObject().put("list", listJson(l))));
            default:
                throw new HttpError(404, "No such endpoint: " + method + " " + path);
        }
    }

    private Reply user(String route, User u, User me, Params p) throws Exception {
        switch (route) {
            case "GET /users/{id}.json":
                JSONObject result = new JSONObject().put("user", userJson(u, me));
                return ok(ok().put("result", result).put("results", result));
            case "PUT /users/{id}.json":
                mine(me, u.id);
                String name = p.get("user_doc[display_name]", u.displayName).trim();
                String mail = p.get("user_doc[email]", u.email).trim();
                User other = data.userByEmail(mail);
                if (name.isEmpty() || (other != null && other != u)) {
                    throw refused(name.isEmpty() ? "A display name is needed"
                            : "Another account uses that email");
                }
                u.displayName = name;
                u.email = mail;
                u.hometown = p.get("user_doc[hometown]", u.hometown);
                u.website = p.get("user_doc[website]", u.website);
                u.bio = p.get("user_doc[bio]", u.bio);
                return ok(ok().put("results", new JSONObject().put("user", userJson(u, me))));
            case "POST /users/{id}/upload_profile_pic.json":
                mine(me, u.id);
                byte[] image = p.file("user_doc[profile_image]");
                if (image == null) {
                    throw refused("user_doc[profile_image] missing");
                }
                u.avatar = image;
                return ok(ok());
            case "POST /users/{id}/use_facebook_profile_pic.json":
            case "POST /users/{id}/use_twitter_profile_pic.json":
                mine(me, u.id);
                if ((route.contains("facebook") ? u.facebook : u.twitter) == null) {
                    throw refused("That network is not linked");
                }
                // The network's picture is the generated one the avatar hosts serve.
                u.avatar = null;
                return ok(ok());
            case "GET /users/{id}/discoveries.json":
                List<Discovery> mine = data.discoveriesOf(u.id);
                if ("true".equals(p.get("best"))) {
                    mine.sort(Comparator.comparingInt(d -> -d.thankers.size()));
                }
                List<String> ids = new ArrayList<>();
                for (Discovery d : mine) {
                    ids.add(d.id);
                }
                JSONObject reply = feed(ids, p, me, false);
                JSONArray lists = new JSONArray();
                for (Lst l : data.listsOf(u.id)) {
                    if (lists.length() < 3) {
                        lists.put(listJson(l));
                    }
                }
                reply.getJSONObject("results").put("user", userJson(u, me)).put("lists", lists);
                return ok(reply);
            case "GET /users/{id}/followers.json":
                return ok(users(page(data.followersOf(u.id), p, 50), me));
            case "GET /users/{id}/following.json":
                List<User> following = new ArrayList<>();
                for (String id : u.following) {
                    following.add(data.user(id));
                }
                return ok(users(page(following, p, 50), me));
            case "GET /users/{id}/lists.json":
                return ok(lists(page(data.listsOf(u.id), p, 250)));
            case "POST /users/{id}/follow.json":
                data.follow(signedIn(me), u);
                return ok(ok());
            case "POST /users/{id}/unfollow.json":
                data.unfollow(signedIn(me), u);
                return ok(ok());
            case "POST /users/{id}/super_follow.json":
                data.superFollow(signedIn(me), u);
                return ok(ok());
            case "POST /users/{id}/super_unfollow.json":
                signedIn(me).superFollowing.remove(u.id);
                return ok(ok());
            default:
                throw new HttpError(404, "No such endpoint: " + route);
        }
    }

    private Reply discovery(String route, Discovery d, User me, Params p) throws Exception {
        switch (route) {
            case "GET /discoveries/{id}.json":
                d.views++;
                return ok(ok().put("results",
                        new JSONObject().put("discovery", discoveryJson(d, me, location(p)))));
            case "PUT /discoveries/{id}.json":
                mine(me, d.userId);
                return upload(me, d, p);
            case "DELETE /discoveries/{id}.json":
                mine(me, d.userId);
                data.deleteDiscovery(d);
                return ok(ok());
            case "POST /discoveries/{id}/vote.json":
                data.thank(signedIn(me), d);
                return ok(ok().put("results",
                        new JSONObject().put("discovery", discoveryJson(d, me, null))));
            case "POST /discoveries/{id}/unvote.json":
                d.thankers.remove(signedIn(me).id);
                return ok(ok().put("results",
                        new JSONObject().put("discovery", discoveryJson(d, me, null))));
            case "POST /discoveries/{id}/add_comment.json":
                signedIn(me);
                String body = p.get("body", "").trim();
                if (body.isEmpty()) {
                    throw refused("A comment needs a body");
                }
                List<String> mentions = new ArrayList<>();
                JSONArray mentioned = new JSONArray(p.get("mentions", "[]"));
                for (int i = 0; i < mentioned.length(); i++) {
                    mentions.add(mentioned.getJSONObject(i).optString("id"));
                }
                Comment c = data.comment(me, d, body, mentions);
                return ok(ok().put("results", new JSONObject().put("comment", commentJson(c))));
            case "GET /discoveries/{id}/lists.json":
                return ok(lists(page(data.listsWith(d.id), p, 250)));
            default:
                throw new HttpError(404, "No such endpoint: " + route);
        }
    }

    /** POST /discoveries.json (d null) and the update of d (POST with _method=put). */
    private Reply upload(User me, Discovery d, Params p) throws Exception {
        Place place = d == null ? null : d.place;
        int placeId = p.getInt("discovery[place_id]", 0);
        if (data.places.containsKey(placeId)) {
            place = data.places.get(placeId);
        } else if (!p.get("place[name]", "").trim().isEmpty()) {
            place = data.findOrCreatePlace(p.get("place[name]"), p.getDouble("place[lat]", 0),
                    p.getDouble("place[lng]", 0));
        } else if (placeId == 0 && p.has("discovery[place_id]")) {
            place = null;
        }
        String body = p.get("discovery[body]", d == null ? "" : d.body);
        double lat = p.getDouble("discovery[lat]", d == null ? 0 : d.lat);
        double lng = p.getDouble("discovery[lng]", d == null ? 0 : d.lng);
        long visit = p.has("visit_date_ts") ? (long) p.getDouble("visit_date_ts", 0) : StubData.now();
        if (d == null) {
            byte[] photo = p.file("photo");
            if (photo == null || photo.length == 0) {
                throw refused("photo missing");
            }
            d = data.createDiscovery(me, place, body, photo, lat, lng, visit);
        } else {
            d.place = place;
            d.body = body;
            d.lat = lat;
            d.lng = lng;
            d.visitDate = visit;
        }
        if ("1".equals(p.get("discovery[terms]"))) {
            me.termsAccepted = true;
        }
        d.privacy = p.get("discovery[privacy]", d.privacy);
        d.shareFb = "1".equals(p.get("discovery[share_fb]"));
        d.shareTw = "1".equals(p.get("discovery[share_tw]"));
        d.shareTu = "1".equals(p.get("discovery[share_tu]"));
        return ok(ok().put("results", new JSONObject().put("discovery", discoveryJson(d, me, null))));
    }

    // ---- Sign-in -----------------------------------------------------------------------------

    private Reply email(String email, String password, String displayName) throws Exception {
        User u = data.userByEmail(email);
        if (displayName != null) {
            if (u != null) {
                throw refused("An account already uses that email");
            }
            if (!email.contains("@") || password.isEmpty() || displayName.trim().isEmpty()) {
                throw refused("An email, a password and a name are needed");
            }
            u = data.createUser(null, email, password, displayName.trim(), "email");
        } else if (u == null || !u.password.equals(password) || password.isEmpty()) {
            throw refused("Wrong email or password");
        }
        return login(u);
    }

    /**
     * The network itself checks its token or password; this stand-in needs them non-empty. A
     * Facebook token carries its Facebook user before its dot, and accounts are found by that user.
     */
    private Reply facebook(User me, String fbac) throws Exception {
        String fbUser = fbac.indexOf('.') > 0 ? fbac.substring(0, fbac.indexOf('.')) : "";
        if (fbUser.isEmpty()) {
            throw refused("fbac missing or without its Facebook user");
        }
        User owner = null;
        for (User u : data.users.values()) {
            if (fbUser.equals(u.facebook)) {
                owner = u;
            }
        }
        if (me != null) {
            if (owner != null && owner != me) {
                throw refused("That Facebook account is linked to another user");
            }
            me.facebook = fbUser;
            return linked(me);
        }
        if (owner == null) {
            owner = data.createUser(null, null, null, "Facebook User", "facebook");
            owner.facebook = fbUser;
        }
        return login(owner);
    }

    private Reply network(User me, String network, Params p) throws Exception {
        String username = p.get("username", "").trim();
        if (username.isEmpty() || p.get("password", "").isEmpty()) {
            throw refused("A username and a password are needed");
        }
        User owner = null;
        for (User u : data.users.values()) {
            if (username.equalsIgnoreCase(network.equals("twitter") ? u.twitter : u.tumblr)) {
                owner = u;
            }
        }
        if (me != null && owner != null && owner != me) {
            throw refused("That account is linked to another user");
        }
        User u = me != null ? me : owner != null ? owner
                : data.createUser(null, null, null, username, network);
        if (network.equals("twitter")) {
            u.twitter = username;
        } else {
            u.tumblr = username;
        }
        if ("true".equals(p.get("follow"))) {
            data.follow(u, data.user(EDITORS_ID));
        }
        return me != null ? linked(me) : login(u);
    }

    private Reply linked(User me) throws Exception {
        return ok(ok().put("sharing", sharing(me)).put("user", userJson(me, me)));
    }

    private Reply login(User u) throws Exception {
        JSONObject user = new JSONObject().put("id", u.id).put("auth_token", data.issueToken(u))
                .put("display_name", u.displayName).put("location", u.hometown)
                .put("login_method", u.loginMethod).put("sharing", sharing(u))
                .put("is_admin", u.admin).put("discovery_count", data.discoveriesOf(u.id).size());
        return ok(ok().put("user", user).put("sharing", sharing(u)));
    }

    private static JSONObject sharing(User u) throws JSONException {
        JSONObject sharing = new JSONObject();
        if (u.facebook != null) {
            sharing.put("facebook", true);
        }
        if (u.twitter != null) {
            sharing.put("twitter", u.twitter);
        }
        if (u.tumblr != null) {
            sharing.put("tumblr", u.tumblr);
        }
        return sharing;
    }

    private static User signedIn(User me) throws HttpError {
        if (me == null) {
            throw new HttpError(401, "Sign in first");
        }
        return me;
    }

    private static void mine(User me, String ownerId) throws HttpError {
        if (!signedIn(me).id.equals(ownerId)) {
            throw refused("Not yours");
        }
    }

    private static <T> T found(T value, String what) throws HttpError {
        if (value == null) {
            throw refused("No such " + what);
        }
        return value;
    }

    /** A request the server turns down: HTTP 200 with status ERROR (only 401 is an HTTP error). */
    private static HttpError refused(String message) {
        return new HttpError(200, message);
    }

    // ---- Queries -----------------------------------------------------------------------------

    private static <T> List<T> page(List<T> all, Params p, int defaultLimit) {
        int offset = Math.max(0, p.getInt("offset", 0));
        int limit = Math.max(0, p.getInt("limit", defaultLimit));
        return new ArrayList<>(all.subList(Math.min(offset, all.size()),
                (int) Math.min((long) offset + limit, all.size())));
    }

    private static double[] location(Params p) {
        String[] parts = p.get("location", "").split(",");
        try {
            return parts.length != 2 ? null
                    : new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Place coordinates, else the photo's, else null. */
    private static double[] where(Discovery d) {
        if (d.place != null && (d.place.lat != 0 || d.place.lng != 0)) {
            return new double[] {d.place.lat, d.place.lng};
        }
        return d.lat != 0 || d.lng != 0 ? new double[] {d.lat, d.lng} : null;
    }

    private static double distance(Discovery d, double[] origin) {
        double[] at = where(d);
        return at == null ? Double.MAX_VALUE
                : StubData.distanceKm(origin[0], origin[1], at[0], at[1]);
    }

    /**
     * {status, results.discoveries} from ids in feed order, filtered by q (caption or place name),
     * nearest first when byDistance, paged by offset/limit, each with "dist" when a location came.
     */
    private JSONObject feed(List<String> ids, Params p, User me, boolean byDistance)
            throws JSONException {
        double[] origin = location(p);
        String q = p.get("q", "").toLowerCase(Locale.ROOT);
        List<Discovery> list = new ArrayList<>();
        for (String id : ids) {
            Discovery d = data.discoveries.get(id);
            if (d != null && (d.body.toLowerCase(Locale.ROOT).contains(q) || (d.place != null
                    && d.place.name.toLowerCase(Locale.ROOT).contains(q)))) {
                list.add(d);
            }
        }
        if (byDistance && origin != null) {
            list.sort(Comparator.comparingDouble(d -> distance(d, origin)));
        }
        JSONArray discoveries = new JSONArray();
        for (Discovery d : page(list, p, 25)) {
            discoveries.put(discoveryJson(d, me, origin));
        }
        return ok().put("results", new JSONObject().put("discoveries", discoveries));
    }

    /** Users with discoveries the caller does not follow, most discoveries first. */
    private List<User> suggested(User me) {
        List<User> result = new ArrayList<>();
        for (User u : topUsers()) {
            if (me == null || (u != me && !me.following.contains(u.id))) {
                result.add(u);
            }
        }
        return result;
    }

    private List<User> topUsers() {
        List<User> result = new ArrayList<>();
        for (User u : data.users.values()) {
            if (!data.discoveriesOf(u.id).isEmpty()) {
                result.add(u);
            }
        }
        result.sort(Comparator.comparingInt((User u) -> -data.discoveriesOf(u.id).size())
                .thenComparingInt(u -> -data.thanksReceived(u.id)));
        return result;
    }

    /**
     * results[0]: the most thanked discovery (newest on a tie); then a picture block ("Top Trovers"
     * with four photos, "What's New", the fullest lists; an even count), then text blocks of the
     * top users and of the lists.
     */
    private JSONArray explore() throws JSONException {
        JSONArray results = new JSONArray();
        List<String> ids = discoveryIds(null);
        if (ids.isEmpty()) {
            return results;
        }
        Discovery day = null;
        for (String id : ids) {
            Discovery d = data.discoveries.get(id);
            if (day == null || d.thankers.size() > day.thankers.size()) {
                day = d;
            }
        }
        results.put(block("Discovery of the Day").put("links", new JSONArray().put(
                link(placeName(day), "oblelio://discoveries/" + day.id, photoUrl(day, "fixedw")))));

        List<User> top = topUsers();
        JSONArray troverPhotos = new JSONArray();
        for (int i = 0; troverPhotos.length() < 4; i++) {
            troverPhotos.put(photoUrl(data.discoveriesOf(top.get(i % top.size()).id).get(0), "large"));
        }
        JSONArray pictures = new JSONArray();
        pictures.put(link("Top Trovers", "oblelio://users", null).put("photo_urls", troverPhotos));
        pictures.put(link("What's New", "oblelio://discoveries/recent",
                photoUrl(data.discoveries.get(ids.get(0)), "fixedw")));
        List<Lst> full = new ArrayList<>();
        for (Lst l : data.lists.values()) {
            if (!l.items.isEmpty()) {
                full.add(l);
            }
        }
        full.sort(Comparator.comparingInt(l -> -l.items.size()));
        for (Lst l : full) {
            if (pictures.length() < 6) {
                pictures.put(link(l.title, "oblelio://lists/" + l.id,
                        photoUrl(data.discoveries.get(l.items.get(0)), "fixedw")));
            }
        }
        if (pictures.length() % 2 == 1) {
            pictures.remove(pictures.length() - 1);
        }
        results.put(block("Explore").put("links", pictures));

        JSONArray trovers = new JSONArray();
        for (User u : top.subList(0, Math.min(10, top.size()))) {
            trovers.put(link(u.displayName, "oblelio://users/" + u.id, null));
        }
        results.put(block("Top Trovers").put("links", trovers));
        if (!full.isEmpty()) {
            JSONArray lists = new JSONArray();
            for (Lst l : full) {
                lists.put(link(l.title, "oblelio://lists/" + l.id, null));
            }
            results.put(block("Lists").put("links", lists));
        }
        return results;
    }

    private static JSONObject block(String title) throws JSONException {
        return new JSONObject().put("title", title);
    }

    private static JSONObject link(String title, String url, String photo) throws JSONException {
        JSONArray photos = new JSONArray();
        if (photo != null) {
            photos.put(photo);
        }
        return new JSONObject().put("title", title).put("link_url", url).put("photo_urls", photos);
    }

    /**
     * Known places matching q (name or address), nearest first when a location came, and within
     * radiusKm of it when that is above 0.
     */
    private JSONArray places(String q, double[] origin, double radiusKm) throws JSONException {
        List<Place> matches = new ArrayList<>();
        for (Place place : data.places.values()) {
            if (matches(place, q) && (origin == null || radiusKm <= 0 || StubData.distanceKm(
                    origin[0], origin[1], place.lat, place.lng) <= radiusKm)) {
                matches.add(place);
            }
        }
        if (origin != null) {
            matches.sort(Comparator.comparingDouble(
                    pl -> StubData.distanceKm(origin[0], origin[1], pl.lat, pl.lng)));
        }
        JSONArray result = new JSONArray();
        for (Place place : matches) {
            result.put(placeJson(place).put("address", place.address).put("source", "oblelio")
                    .put("source_id", Integer.toString(place.id)));
        }
        return result;
    }

    private static boolean matches(Place place, String q) {
        String query = q.trim().toLowerCase(Locale.ROOT);
        String name = place.name.toLowerCase(Locale.ROOT);
        return name.contains(query) || place.address.toLowerCase(Locale.ROOT).contains(query)
                || (!name.isEmpty() && query.contains(name));
    }

    // ---- JSON --------------------------------------------------------------------------------

    private static String photoUrl(Discovery d, String variant) {
        return PHOTO_HOST + d.photoId + "/" + variant + ".jpg";
    }

    private static String placeName(Discovery d) {
        return d.place != null ? d.place.name : "Current Location";
    }

    private static JSONObject tag(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("display_name", u.displayName);
    }

    private static JSONObject placeJson(Place place) throws JSONException {
        return new JSONObject().put("id", place.id).put("name", place.name).put("location",
                new JSONObject().put("lat", place.lat).put("lng", place.lng));
    }

    private JSONObject userJson(User u, User viewer) throws JSONException {
        int following = 0;
        for (String id : u.following) {
            following += data.users.containsKey(id) ? 1 : 0;
        }
        List<Discovery> discoveries = data.discoveriesOf(u.id);
        JSONArray previews = new JSONArray();
        for (Discovery d : discoveries.subList(0, Math.min(3, discoveries.size()))) {
            previews.put(photoUrl(d, "thumb_2x"));
        }
        // Range: the farthest two of the user's discoveries lie apart, in whole miles.
        double rangeKm = 0;
        for (Discovery a : discoveries) {
            for (Discovery b : discoveries) {
                double[] from = where(a), to = where(b);
                if (from != null && to != null) {
                    rangeKm = Math.max(rangeKm,
                            StubData.distanceKm(from[0], from[1], to[0], to[1]));
                }
            }
        }
        boolean follows = viewer != null && viewer.following.contains(u.id);
        JSONObject json = tag(u).put("home_town", u.hometown).put("website", u.website)
                .put("bio", u.bio).put("followers_count", data.followersOf(u.id).size())
                .put("following_count", following).put("discoveries_count", discoveries.size())
                .put("list_count", data.listsOf(u.id).size())
                .put("thanks", data.thanksReceived(u.id)).put("current_user_following", follows)
                .put("is_following", follows).put("current_user_super_following",
                        viewer != null && viewer.superFollowing.contains(u.id))
                .put("preview_urls", previews).put("range", Math.round(rangeKm / 1.609344));
        if (u == viewer) {
            json.put("email", u.email);
        }
        return json;
    }

    private JSONObject users(List<User> users, User viewer) throws JSONException {
        JSONArray array = new JSONArray();
        for (User u : users) {
            array.put(userJson(u, viewer));
        }
        return ok().put("results", new JSONObject().put("users", array));
    }

    private JSONObject discoveryJson(Discovery d, User viewer, double[] origin)
            throws JSONException {
        User owner = data.user(d.userId);
        String slug = placeName(d).toLowerCase(Locale.ROOT).replaceAll("[^0-9a-z]+", "-");
        JSONObject json = new JSONObject().put("id", d.id).put("status", "active")
                .put("user_id", d.userId).put("url", url() + "/discoveries/" + d.id + "/" + slug)
                .put("body", d.body).put("user_name", owner.displayName)
                .put("user_photo_url", AVATAR_HOST + owner.id + "/facebook/mobile_2x.jpg")
                .put("photo_id", d.photoId)
                .put("photo_dims", new JSONObject().put("fixedw_large", new JSONObject()
                        .put("width", 306).put("height", Math.round(306.0 * d.height / d.width))))
                .put("vicinity", d.place != null ? d.place.address : "")
                .put("created_at_ts", d.createdAt).put("visit_date_ts", d.visitDate)
                .put("thank_count", d.thankers.size())
                .put("thanked", viewer != null && d.thankers.contains(viewer.id))
                .put("comment_count", d.comments.size()).put("view_count", d.views)
                .put("hot", false).put("photo_color", d.color);
        List<Lst> lists = data.listsWith(d.id);
        json.put("list_count", lists.size());
        if (d.lat != 0 || d.lng != 0) {
            json.put("location", new JSONObject().put("lat", d.lat).put("lng", d.lng));
        }
        if (d.place != null) {
            json.put("place", placeJson(d.place));
        }
        JSONArray thankers = new JSONArray();
        for (String id : d.thankers) {
            thankers.put(tag(data.user(id)));
        }
        JSONArray listSummary = new JSONArray();
        for (Lst l : lists) {
            listSummary.put(new JSONObject().put("id", l.id).put("title", l.title));
        }
        JSONArray comments = new JSONArray();
        for (Comment c : d.comments) {
            comments.put(commentJson(c));
        }
        json.put("thankers_summary", thankers).put("lists_summary", listSummary)
                .put("user", userJson(owner, viewer)).put("comments", comments);
        if (origin != null && where(d) != null) {
            json.put("dist", distance(d, origin));
        }
        return json;
    }

    private JSONObject commentJson(Comment c) throws JSONException {
        JSONArray mentions = new JSONArray();
        for (String id : c.mentions) {
            mentions.put(tag(data.user(id)));
        }
        return new JSONObject().put("body", c.body).put("created_at_ts", c.createdAt)
                .put("user", tag(data.user(c.userId))).put("mentions", mentions);
    }

    private JSONObject listJson(Lst l) throws JSONException {
        JSONArray previews = new JSONArray();
        for (String id : l.items.subList(0, Math.min(4, l.items.size()))) {
            previews.put(photoUrl(data.discoveries.get(id), "thumb_2x"));
        }
        JSONObject json = new JSONObject().put("id", l.id).put("path", "/lists/" + l.id + ".json")
                .put("item_count", l.items.size()).put("thank_count", 0).put("title", l.title)
                .put("programmatic_list", false).put("thanked", false)
                .put("preview_image_urls", previews)
                .put("owner", userJson(data.user(l.ownerId), null));
        if (!l.items.isEmpty()) {
            json.put("thumbnail_url", photoUrl(data.discoveries.get(l.items.get(0)), "thumb_2x"));
        }
        return json;
    }

    private JSONObject lists(List<Lst> lists) throws JSONException {
        JSONArray array = new JSONArray();
        for (Lst l : lists) {
            array.put(listJson(l));
        }
        return ok().put("results", array);
    }

    private JSONArray notesJson(User me, int offset, int limit) throws JSONException {
        JSONArray array = new JSONArray();
        int skipped = 0;
        for (int i = data.notes.size() - 1; i >= 0 && array.length() < limit; i--) {
            Note n = data.notes.get(i);
            if (!n.toUserId.equals(me.id) || skipped++ < offset) {
                continue;
            }
            JSONObject json = new JSONObject().put("type", n.type)
                    .put("created_at_ts", n.createdAt).put("unread", n.unread).put("body", n.body);
            if (n.fromUserId != null) {
                json.put("users", new JSONArray().put(userJson(data.user(n.fromUserId), me)));
            }
            if (n.discoveryId != null) {
                json.put("discoveries", new JSONArray()
                        .put(discoveryJson(data.discoveries.get(n.discoveryId), me, null)));
            }
            if (n.listId != null && data.lists.containsKey(n.listId)) {
                json.put("lists", new JSONArray().put(listJson(data.lists.get(n.listId))));
            }
            if (n.url != null) {
                json.put("url", n.url);
            }
            array.put(json);
        }
        return array;
    }

    // ---- Outside hosts -----------------------------------------------------------------------

    private Reply outside(String host, String path, String query) throws Exception {
        switch (host) {
            case "media1.photohost.example":
                Matcher photo = PHOTO_PATH.matcher(path);
                byte[] bytes = photo.matches() ? data.photos.get(photo.group(1)) : null;
                if (bytes != null) {
                    return jpegReply(bytes);
                }
                break;
            case "photos.example":
            case "media.example":
                Matcher avatar = AVATAR_PATH.matcher(path);
                User u = avatar.matches() ? data.user(avatar.group(1)) : null;
                if (u != null) {
                    return jpegReply(u.avatar != null ? u.avatar : jpeg(120, 120,
                            Color.HSBtoRGB((u.id.hashCode() & 0xff) / 255f, 0.45f, 0.85f)));
                }
                break;
            case "media.service.example":
                if (path.equals("/images/mobile_2x.jpg")) {
                    return jpegReply(jpeg(120, 120, 0xdddddd));
                }
                break;
            case "maps.googleapis.com":
                if (path.equals("/maps/api/geocode/json")) {
                    Params p = new Params();
                    p.addQuery(query);
                    // Unlike the Google Geocoding API, which resolves any address (and a latlng
                    // for reverse lookups) and answers a request with neither with
                    // INVALID_REQUEST, this stub matches the address text only against the places
                    // it holds. It ignores every other parameter and gives each result only
                    // formatted_address and geometry.location. No match, or no address, gives
                    // ZERO_RESULTS.
                    JSONArray results = new JSONArray();
                    for (Place place : data.places.values()) {
                        if (!p.get("address", "").trim().isEmpty()
                                && matches(place, p.get("address"))) {
                            results.put(new JSONObject().put("formatted_address", place.name
                                    + (place.address.isEmpty() ? "" : ", " + place.address))
                                    .put("geometry", new JSONObject().put("location",
                                            new JSONObject().put("lat", place.lat)
                                                    .put("lng", place.lng))));
                        }
                    }
                    return ok(new JSONObject().put("results", results)
                            .put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
                }
                break;
            default:
                break;
        }
        throw new HttpError(404, "Nothing at http://" + host + path);
    }
}
