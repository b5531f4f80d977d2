// Part of the backend stand-in (see Backend): the HttpURLConnection that the app's http/https URLs open.
// Nothing leaves the JVM: the request is answered by Backend.dispatch when the app reads the reply.
package ddoctor.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Connection extends HttpURLConnection {
    private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
    private byte[] reply;
    private String replyType;

    Connection(URL url) {
        super(url);
    }

    // the request is answered when the app reads the reply (answer), and only counts as connected from then on:
    // image loaders call connect() before the reply, and the request's headers are still read then
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public OutputStream getOutputStream() {
        return requestBody;
    }

    private synchronized void answer() {
        if (reply == null) {
            Call call = new Call(getRequestMethod(), url, getRequestProperty("Content-Type"), requestBody.toByteArray());
            Object[] answer = Backend.dispatch(call);
            responseCode = (Integer) answer[0];
            responseMessage = responseCode == 200 ? "OK" : responseCode == 404 ? "Not Found" : "Server Error";
            replyType = (String) answer[1];
            reply = answer[2] instanceof byte[] ? (byte[]) answer[2] : ((String) answer[2]).getBytes(StandardCharsets.UTF_8);
            connected = true;
        }
    }

    @Override
    public int getResponseCode() {
        answer();
        return responseCode;
    }

    @Override
    public String getResponseMessage() {
        answer();
        return responseMessage;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        answer();
        if (responseCode >= 400) {
            throw new IOException("HTTP " + responseCode + " for " + url);
        }
        return new ByteArrayInputStream(reply);
    }

    @Override
    public InputStream getErrorStream() {
        answer();
        return responseCode >= 400 ? new ByteArrayInputStream(reply) : null;
    }

    @Override
    public int getContentLength() {
        answer();
        return reply.length;
    }

    @Override
    public String getContentType() {
        answer();
        return replyType;
    }

    @Override
    public String getHeaderField(String name) {
        List<String> values = getHeaderFields().get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        answer();
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList(replyType));
        headers.put("Content-Length", Collections.singletonList(String.valueOf(reply.length)));
        return headers;
    }
}
