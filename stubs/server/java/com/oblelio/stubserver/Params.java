// Stand-in for the app's API server, which can't be had here: the parameters of one request, read
// from its query string, its glued path tail and its multipart (or urlencoded) body.
package com.oblelio.stubserver;

import org.apache.commons.fileupload.MultipartStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects one request's parameters: addQuery and addBody put text values into per-name lists in
 * arrival order, and put multipart parts that carry a filename into files, where the first part
 * under a name wins. The getters read only the first value, and getInt and getDouble give the
 * fallback when the value is absent or does not parse.
 */
final class Params {
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final Map<String, List<String>> values = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    /** The first value sent under this name (a retried upload repeats its parts), or null. */
    String get(String name) {
        List<String> all = values.get(name);
        return all == null ? null : all.get(0);
    }

    String get(String name, String fallback) {
        String value = get(name);
        return value == null ? fallback : value;
    }

    int getInt(String name, int fallback) {
        try {
            return Integer.parseInt(get(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    double getDouble(String name, double fallback) {
        try {
            return Double.parseDouble(get(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean has(String name) {
        return values.containsKey(name);
    }

    byte[] file(String name) {
        return files.get(name);
    }

    private void add(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /** Reads "a=1&b=2"; empty pairs ("?&auth_token=", "&&") are skipped, values are %-decoded. */
    void addQuery(String raw) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("[&?]")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(name), decode(value));
        }
    }

    /** Reads a multipart/form-data body part by part, or an urlencoded one. */
    void addBody(String contentType, byte[] body) throws IOException {
        if (contentType == null || body.length == 0) {
            return;
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            addQuery(new String(body, StandardCharsets.UTF_8));
            return;
        }
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!contentType.startsWith("multipart/") || !boundary.find()) {
            return;
        }
        MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body),
                boundary.group(1).getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        stream.setHeaderEncoding("UTF-8");
        boolean more = stream.skipPreamble();
        while (more) {
            String headers = stream.readHeaders();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            stream.readBodyData(data);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (FILENAME.matcher(headers).find()) {
                    files.putIfAbsent(name.group(1), data.toByteArray());
                } else {
                    add(name.group(1), data.toString(StandardCharsets.UTF_8));
                }
            }
            more = stream.readBoundary();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
