/*
 * Derives a Hub id and challenge proofs from the shared pairing token, and checks that a Hub at a
 * base URL knows the same token. verify() sends a fresh random challenge to /identity. It accepts
 * the Hub only if the reply carries the expected hub_id and the matching HMAC-SHA256 proof.
 */
package ai.garrizo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class HubIdentity {
    public static String id(String token) throws Exception {
        // The id is the first 32 hex characters of the token's SHA-256, meaning its first 16
        // bytes.
        return hex(MessageDigest.getInstance("SHA-256")
            .digest(token.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    public static String proof(String token, String challenge) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The token is the HMAC key and the message is id, "|" and the challenge, so each proof is
        // bound to one challenge.
        return hex(mac.doFinal((id(token) + "|" + challenge).getBytes(StandardCharsets.UTF_8)));
    }

    public static void verify(String base, String token) throws Exception {
        HttpURLConnection connection = HubHttp.connection(base, "/identity");
        // A new 32-byte challenge per call means an earlier reply cannot be reused.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String challenge = hex(random);
        connection.setConnectTimeout(3000); connection.setReadTimeout(3000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Garrizo-Challenge", challenge);
        try {
            // The body must announce 1 to 2048 bytes, and the read loop stops once the announced
            // length has arrived, so a Hub that keeps the connection open is not waited on.
            if (connection.getResponseCode() != 200 || connection.getContentLength() < 1
                || connection.getContentLength() > 2048) throw new IOException("Hub identity unavailable");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int length = connection.getContentLength();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[512];
                for (int count; raw.size() < length && (count = input.read(buffer, 0, Math.min(buffer.length, length - raw.size()))) > 0;) { raw.write(buffer, 0, count); if (raw.size() > 2048) throw new IOException("Identity response too large"); }
            }
            JSONObject response = new JSONObject(raw.toString("UTF-8"));
            if (!id(token).equals(response.getString("hub_id"))
                || !MessageDigest.isEqual(proof(token, challenge).getBytes(StandardCharsets.US_ASCII),
                    response.getString("proof").getBytes(StandardCharsets.US_ASCII)))
                throw new SecurityException("Unpaired Hub identity");
        } finally { connection.disconnect(); }
    }

    public static String hex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits; {0x0a, 0xff} gives "0aff".
        StringBuilder value = new StringBuilder(); for (byte next : bytes) value.append(String.format("%02x", next));
        return value.toString();
    }
}
