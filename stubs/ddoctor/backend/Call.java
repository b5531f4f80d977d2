// Part of the backend stand-in (see Backend): one request of the app, with its parameters read from the
// query string and from a form or multipart body.
package ddoctor.backend;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Call {
    public final String method;
    public final String path;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();

    Call(String method, URL url, String contentType, byte[] body) {
        this.method = method;
        this.path = url.getPath().replaceAll("/{2,}", "/"); // as the servers do, doubled slashes count once
        parseForm(url.getQuery());
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** A parameter, or "" when the request has none by that name. */
    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public long longParam(String name, long defaultValue) {
        try {
            return Long.parseLong(param(name).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The page of items that this call asks for with offset and limit (defaultLimit when it names none). */
    public <T> List<T> page(List<T> items, int defaultLimit) {
        int offset = (int) Math.min(longParam("offset", 0), items.size());
        return items.subList(offset, (int) Math.min(items.size(), offset + longParam("limit", defaultLimit)));
    }

    /** Whether items remain after the page that this call asks for. */
    public boolean hasMore(List<?> items, int defaultLimit) {
        return longParam("offset", 0) + longParam("limit", defaultLimit) < items.size();
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(headers, "filename") != null) {
                files.put(name, bytes);
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        int start = headers.indexOf(" " + name + "=\"");
        if (start < 0) {
            start = headers.indexOf(";" + name + "=\"");
        }
        if (start < 0) {
            return null;
        }
        start += name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }
}
