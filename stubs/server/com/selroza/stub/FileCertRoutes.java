package com.selroza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The mobile-cert server (aks.mobilecert.example: /handshake, /cert) and the file server
 * (files.example: /pdf/uploadpdf, /pdf/downloadfile). The stub's own CA key issues the
 * certificates and signs the upload replies and the download "HS" headers; the library checks
 * those against a certificate of its own, whose key the stub does not have.
 */
public class FileCertRoutes {

    /** Pins the mobile-cert server knows. */
    static final Set<String> USERS = Set.of("alice", "bob", "carol", "dave", "erin");
    /** Sessions given out by /handshake; /cert takes no request without one. */
    static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    /** Stored files by the URL the upload answered. */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    private static KeyPair caKey;

    static void register() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKey = generator.generateKeyPair();
        StubServer.route("/handshake", exchange -> {
            String session = UUID.randomUUID().toString();
            SESSIONS.add(session);
            StubServer.reply(exchange, 200, session);
        });
        StubServer.route("/cert", checked(FileCertRoutes::cert));
        StubServer.route("/pdf/uploadpdf", checked(FileCertRoutes::upload));
        StubServer.route("/pdf/downloadfile", checked(FileCertRoutes::download));
    }

    interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Passes a route's crypto failures on as IOException (the server answers them with 500). */
    static HttpHandler checked(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    /** type 00001 asks for an OTP, 00002 for a certificate over the request in p10. */
    private static void cert(HttpExchange exchange) throws Exception {
        String session = exchange.getRequestHeaders().getFirst("Session");
        if (session == null || !SESSIONS.contains(session)) {
            StubServer.reply(exchange, 401, "no session");
            return;
        }
        JSONObject request = new JSONObject(StubServer.body(exchange));
        JSONObject answer = new JSONObject();
        String pin = request.optString("jdpin", null);
        if (pin == null) {
            // a refusal without respdata
            answer.put("issuccess", false);
        } else if (!USERS.contains(pin)) {
            answer.put("issuccess", false).put("respcode", "22046").put("respdata", "unknown user " + pin);
        } else if ("00001".equals(request.optString("type"))) {
            answer.put("issuccess", true).put("action", "vcode");
        } else {
            JcaPKCS10CertificationRequest p10 = new JcaPKCS10CertificationRequest(
                    Base64.getDecoder().decode(request.getString("p10")));
            long now = System.currentTimeMillis();
            byte[] cert = new JcaX509v3CertificateBuilder(new X500Name("CN=stub mobile-cert CA"),
                    BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 60000L),
                    new Date(now + 365L * 86400000L), p10.getSubject(), p10.getPublicKey())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()))
                    .getEncoded();
            answer.put("issuccess", true).put("action", "cert").put("respdata", Base64.getEncoder().encodeToString(cert));
        }
        StubServer.reply(exchange, 200, answer.toString());
    }

    /** Stores the posted bytes; answers the Base64 signature (344 characters) and the reply. */
    private static void upload(HttpExchange exchange) throws Exception {
        if (query(exchange, "jdpin") == null) {
            StubServer.reply(exchange, 400, "no jdpin");
            return;
        }
        byte[] data = StubServer.bytes(exchange.getRequestBody());
        String url = "https://files.example/files/"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + ".pdf";
        FILES.put(url, data);
        String reply = new JSONObject().put("respcode", "0").put("respmsg", url).toString();
        StubServer.reply(exchange, 200, sign(reply.getBytes(StandardCharsets.UTF_8)) + reply);
    }

    /** Serves the stored file of the url parameter, with the signature of its SHA-256 in "HS". */
    private static void download(HttpExchange exchange) throws Exception {
        String url = query(exchange, "url");
        byte[] data = url == null ? null : FILES.get(url);
        if (data == null) {
            StubServer.reply(exchange, 404, "no such file");
            return;
        }
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        exchange.getResponseHeaders().set("HS", sign(hash.getBytes(StandardCharsets.US_ASCII)));
        StubServer.reply(exchange, 200, data);
    }

    private static String sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey.getPrivate());
        signer.update(data);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
