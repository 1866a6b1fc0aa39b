package com.selroza.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the living-analysis server (riskcert.example). Both paths take {data, visa} where
 * data is the Base64 of a JSON record and visa the FNV-1a 64-bit digest of data in hex, as the
 * JniSrc stand-in makes them; a wrong visa gets 400. /reda.png keeps the record and answers
 * {"tok": first 32 hex digits of the record's SHA-256}; /chetok.png answers {"tok": token} for the
 * record's token if /reda.png issued it, else 404.
 */
public class LivingRoutes {

    private static final Map<String, String> records = new ConcurrentHashMap<>();

    static void register() {
        StubServer.route("/reda.png", exchange -> {
            String record = opened(exchange);
            if (record != null) {
                String tok = HexFormat.of().formatHex(sha256(record)).substring(0, 32);
                records.put(tok, record);
                StubServer.reply(exchange, 200, "{\"tok\":\"" + tok + "\"}");
            }
        });
        StubServer.route("/chetok.png", exchange -> {
            String record = opened(exchange);
            if (record != null) {
                String tok = json(record).optString("token");
                if (records.containsKey(tok)) {
                    StubServer.reply(exchange, 200, "{\"tok\":\"" + tok + "\"}");
                } else {
                    StubServer.reply(exchange, 404, "unknown token");
                }
            }
        });
    }

    /** The record kept under a token /reda.png issued, or null. */
    public static String record(String tok) {
        return records.get(tok);
    }

    /** The decoded record, or null after answering 400 for a wrong visa. */
    private static String opened(HttpExchange exchange) throws IOException {
        JSONObject post = json(StubServer.body(exchange));
        String data = post.optString("data");
        long h = 0xcbf29ce484222325L;
        for (byte b : data.getBytes(StandardCharsets.US_ASCII)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        if (!String.format("%016x", h).equals(post.optString("visa"))) {
            StubServer.reply(exchange, 400, "bad visa");
            return null;
        }
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }

    private static JSONObject json(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] sha256(String text) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
