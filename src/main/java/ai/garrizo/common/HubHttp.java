/*
 * Sends JSON requests to the Hub over PrivateHubConnection. call() makes one request and expects a
 * length-limited JSON reply, while stream() posts a chat completion and reads the answer as
 * server-sent events. Every connection passes through checkedBase(), which accepts only a plain
 * http URL on a private IPv4 address. A StreamSession is shared between the streaming thread and a
 * canceller, which can set the flag and close the socket to unblock a read. read() and write()
 * move UTF-8 text to and from files.
 */
package ai.garrizo.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class HubHttp {
    public static final String[] QUESTIONS = {
        "What is 17 multiplied by 23? Give only the number.",
        "What is the capital of France? Answer in one short sentence.",
        "Why does water freeze in a freezer? Answer using at most ten words.",
    };

    public interface Progress { void text(String delta); }

    /**
     * Fields are volatile so that cancel() on another thread sees the live connection.
     */
    public static final class StreamSession {
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        /**
         * The connection is copied to a local first, so a concurrent reset to null between the
         * check and disconnect() cannot cause a NullPointerException.
         */
        public void cancel() { cancelled = true; HttpURLConnection c = connection; if (c != null) c.disconnect(); }
    }

    public static HttpURLConnection connection(String base, String route) throws Exception {
        return new PrivateHubConnection(base, route);
    }

    public static JSONObject stream(
        String base,
        String token,
        JSONObject request,
        Progress progress,
        StreamSession session
    ) throws Exception {
        // A session cancelled before the call starts never opens a socket.
        if (session.cancelled) throw new IOException("Cancelled");
        HttpURLConnection connection = connection(base, "/v1/chat/completions");
        // Published before any I/O, so cancel() can close this socket while a write or read is
        // blocked.
        session.connection = connection;
        connection.setConnectTimeout(5000); connection.setReadTimeout(100000);
        connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "close"); connection.setRequestProperty("Accept-Encoding", "identity");
        // The request is copied through its string form, so adding stream=true leaves the caller's
        // object unchanged.
        byte[] body = new JSONObject(request.toString()).put("stream", true).toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        boolean done = false; JSONObject result = null; int total = 0;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != 200) throw new IOException("Hub HTTP " + connection.getResponseCode());
            if (!connection.getContentType().startsWith("text/event-stream")) throw new IOException("Expected event stream");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream event = new ByteArrayOutputStream()) {
                // Reads one byte at a time and splits events on LF while dropping CR, so both CRLF
                // and LF line endings work.
                for (int value; (value = input.read()) != -1;) {
                    if (session.cancelled) throw new IOException("Cancelled");
                    // total caps the whole stream at 512 KiB, and each line is capped separately
                    // at about 128 KiB.
                    if (++total > 512 * 1024) throw new IOException("Stream size limit");
                    if (value == '\n') {
                        String line = event.toString("UTF-8"); event.reset();
                        // Only data: lines carry a payload; blank separators and other fields are
                        // skipped.
                        if (!line.startsWith("data: ")) continue; String data = line.substring(6);
                        if (data.equals("[DONE]")) { done = true; break; }
                        JSONObject chunk = new JSONObject(data);
                        if (chunk.has("error")) throw new IOException("Hub inference failed: " + chunk.getJSONObject("error").optString("message"));
                        // The result chunk is kept, and text deltas from the first choice go to
                        // progress as they arrive.
                        if (chunk.has("result")) result = chunk.getJSONObject("result");
                        else if (chunk.has("choices")) {
                            String delta = chunk.getJSONArray("choices").getJSONObject(0).getJSONObject("delta").optString("content");
                            if (!delta.isEmpty()) progress.text(delta);
                        }
                    } else {
                        if (event.size() > 128 * 1024) throw new IOException("Event size limit");
                        if (value != '\r') event.write(value);
                    }
                }
            }
            // Success needs both the [DONE] marker and a result chunk; a stream that ends without
            // them counts as interrupted.
            if (!done || result == null) throw new IOException("Interrupted stream; no completed result");
        } finally {
            // Clearing session.connection stops cancel() from acting on a finished connection.
            connection.disconnect(); session.connection = null;
        }
        return result;
    }

    public static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
    public static void write(File file, String value) throws Exception { Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8)); }

    public static String checkedBase(String raw) throws Exception {
        URI uri = new URI(raw); if (!"http".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getQuery() != null
            || uri.getFragment() != null || uri.getHost() == null || uri.getPath() != null
            && !uri.getPath().isEmpty() && !uri.getPath().equals("/"))
            throw new IOException("Use http://JAX_PRIVATE_IP:8765");
        // The host must be a numeric dotted literal in a site-local range, meaning 10.x, 172.16 to
        // 172.31, or 192.168.x.
        if (!uri.getHost().matches("[0-9.]+")
            || !InetAddress.getByName(uri.getHost()).isSiteLocalAddress())
            throw new IOException("Private IPv4 address required");
        return raw.replaceAll("/+$", "");
    }

    public static JSONObject call(String base, String token, String route, JSONObject body) throws Exception {
        HttpURLConnection connection = connection(checkedBase(base), route);
        connection.setConnectTimeout(5000); connection.setReadTimeout(100000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "close"); connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // A null body leaves the default GET, because the method switches to POST only when
            // there is content to send.
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            int length = connection.getContentLength();
            // A Content-Length is required, and responses without one or over 256 KiB are refused
            // before the body is read.
            if (length < 0 || length > 256 * 1024) throw new IOException("Missing or oversized response length");
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream source = input) {
                    byte[] buffer = new byte[4096];
                    // Reads exactly length bytes; an early end of stream is an error rather than a
                    // partial body.
                    while (output.size() < length) {
                        int count = source.read(buffer, 0, Math.min(buffer.length, length - output.size()));
                        if (count < 0) throw new IOException("Truncated response");
                        output.write(buffer, 0, count);
                    }
                } catch (IOException error) {
                    // The message records the status and how many bytes arrived, such as HTTP 200
                    // body 1024/4096 bytes.
                    throw new IOException("HTTP " + code + " body " + output.size() + "/" + length + " bytes: " + error.getMessage());
                }
            }
            JSONObject response = new JSONObject(output.toString("UTF-8"));
            // A non-200 reply must still be valid JSON, and its error object goes into the
            // exception message.
            if (code != 200) throw new IOException("Jax HTTP " + code + ": " + response.optJSONObject("error"));
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
