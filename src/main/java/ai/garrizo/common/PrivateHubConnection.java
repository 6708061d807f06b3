/*
 * Implements a minimal HTTP/1.1 client over a raw socket behind the HttpURLConnection API. The
 * request body is buffered in memory by getOutputStream(). getResponseCode() is where the request
 * is actually sent and the status line and headers are parsed, and every response accessor calls
 * it first. The body stream is left positioned just after the headers. disconnect() closes the
 * socket, which can also break a blocked read.
 */
package ai.garrizo.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PrivateHubConnection extends HttpURLConnection {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final Map<String, String> responseHeaders = new HashMap<>();
    /**
     * disconnect() sets closed and connect() checks it, so a cancel that lands during connect
     * still closes the new socket.
     */
    volatile Socket socket; InputStream input; boolean headersRead, closed;

    PrivateHubConnection(String base, String route) throws Exception {
        // The base passes checkedBase again, so every connection built here targets a private IPv4
        // address.
        super(new URL(HubHttp.checkedBase(base) + route));
        // Routes may hold only letters, digits, slash, underscore and hyphen, as in
        // /v1/chat/completions, so no query, space or line break reaches the request line.
        if (!route.matches("/[a-zA-Z0-9/_-]+"))
            throw new IOException("Invalid Hub route");
    }

    public void connect() throws IOException {
        if (closed) throw new IOException("Cancelled");
        if (this.connected) return;
        socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getByName(url.getHost()),
            url.getPort() < 0 ? 80 : url.getPort()), getConnectTimeout());
        socket.setSoTimeout(getReadTimeout()); socket.setTcpNoDelay(true);
        if (closed) { socket.close(); throw new IOException("Cancelled"); }
        this.connected = true;
    }

    public OutputStream getOutputStream() { return body; }
    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream current = new ByteArrayOutputStream();
        int value;
        // Reads up to LF while dropping CR, and fails past 4096 bytes so that a single header line
        // stays bounded.
        while ((value = input.read()) != -1 && value != '\n') {
            if (value != '\r') current.write(value);
            if (current.size() > 4096) throw new IOException("Oversized HTTP header");
        }
        if (value < 0 && current.size() == 0) throw new EOFException("Missing HTTP headers");
        return current.toString("US-ASCII");
    }

    public int getResponseCode() throws IOException {
        if (headersRead) return responseCode;
        // Request properties are read before connect(), because URLConnection refuses to return
        // them once connected.
        Map<String, List<String>> headers = getRequestProperties();
        connect();
        if (body.size() > 16 * 1024) throw new IOException("Request size limit");
        StringBuilder request = new StringBuilder(method + " " + url.getPath() + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\n");
        for (Map.Entry<String, List<String>> header : headers.entrySet())
            for (String value : header.getValue()) {
                // A CR or LF in a header would split the request, so such headers are refused.
                if (header.getKey().contains("\r") || header.getKey().contains("\n") || value.contains("\r") || value.contains("\n"))
                    throw new IOException("Invalid HTTP header");
                request.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        request.append("Content-Length: ").append(body.size()).append("\r\n\r\n");
        OutputStream output = socket.getOutputStream();
        output.write(request.toString().getBytes(StandardCharsets.US_ASCII));
        body.writeTo(output); output.flush();
        input = new BufferedInputStream(socket.getInputStream(), 8192);
        // Splits the status line into at most three parts; "HTTP/1.1 200 OK" gives the version,
        // the code and the reason.
        String[] status = line(input).split(" ", 3);
        if (status.length < 2 || !status[0].equals("HTTP/1.1")) throw new IOException("Invalid HTTP status");
        try { responseCode = Integer.parseInt(status[1]); } catch (NumberFormatException error) { throw new IOException("Invalid HTTP code"); }
        int total = 0;
        for (String header; !(header = line(input)).isEmpty();) {
            if ((total += header.length()) > 16 * 1024) throw new IOException("Response header limit");
            int separator = header.indexOf(':');
            if (separator < 1) throw new IOException("Invalid header");
            // Names are lower-cased for case-insensitive lookup, and a repeated name is an error
            // rather than being merged.
            if (responseHeaders.put(header.substring(0, separator).toLowerCase(Locale.ROOT), header.substring(separator + 1).trim()) != null)
                throw new IOException("Duplicate response header");
        }
        // The body is read raw from the socket, so chunked transfer coding is refused.
        if (responseHeaders.containsKey("transfer-encoding")) throw new IOException("Chunked response unsupported");
        // Once set, later calls return the cached code without writing the request again.
        headersRead = true;
        return responseCode;
    }

    /**
     * A failed request or parse returns null, which callers see as a missing header.
     */
    public String getHeaderField(String name) { try { getResponseCode(); return responseHeaders.get(name.toLowerCase(Locale.ROOT)); } catch (IOException error) { return null; } }
    public InputStream getInputStream() throws IOException { getResponseCode(); return input; }
    public InputStream getErrorStream() { try { return getInputStream(); } catch (IOException error) { return null; } }
    public void disconnect() { closed = true; if (socket != null) try { socket.close(); } catch (IOException ignored) {} }
    public boolean usingProxy() { return false; }
}
