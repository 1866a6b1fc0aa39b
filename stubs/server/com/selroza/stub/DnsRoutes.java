package com.selroza.stub;

import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.cms.CMSEnvelopedData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP DNS server (/dns), the target of the library's speed tests (/) and the collector
 * (/up/httpdns, /down/func). /dns answers a host's addresses from the stub's host table, the hosts
 * file the JVM is given. The collector takes a Base64 PKCS#7 envelope and answers a timestamp and
 * the func_list "1111", signed with the stub's own key: the library checks replies against a
 * certificate of its own, whose key the stub does not have.
 */
public class DnsRoutes {

    public static final int DEFAULT_TTL = 600;
    /** TTLs in seconds by host, in place of DEFAULT_TTL; tests set them. */
    public static final Map<String, Integer> TTLS = new ConcurrentHashMap<>();
    /** How often /dns was asked for each host. */
    public static final Map<String, Integer> ASKED = new ConcurrentHashMap<>();
    /** The collector paths that received an envelope, in order. */
    public static final List<String> UPLOADS = new CopyOnWriteArrayList<>();
    private static KeyPair signKey;

    static void register() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signKey = generator.generateKeyPair();
        StubServer.route("/dns", DnsRoutes::dns);
        StubServer.route("/", exchange -> StubServer.reply(exchange,
                "/".equals(exchange.getRequestURI().getPath()) ? 200 : 404, ""));
        StubServer.route("/up/httpdns", DnsRoutes::collect);
        StubServer.route("/down/func", DnsRoutes::collect);
    }

    private static void dns(HttpExchange exchange) throws IOException {
        String host = null;
        for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            if (param.startsWith("host=")) {
                host = param.substring(5);
            }
        }
        List<String> ips = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
            String[] fields = line.trim().split("\\s+");
            for (int i = 1; !line.startsWith("#") && i < fields.length; i++) {
                if (fields[i].equalsIgnoreCase(host)) {
                    ips.add(fields[0]);
                }
            }
        }
        if (host == null || ips.isEmpty()) {
            StubServer.reply(exchange, 404, "unknown host " + host);
            return;
        }
        ASKED.merge(host, 1, Integer::sum);
        int ttl = TTLS.getOrDefault(host, DEFAULT_TTL);
        StringBuilder answer = new StringBuilder("{\"host\":\"" + host + "\",\"ips\":[");
        for (String ip : ips) {
            answer.append(answer.charAt(answer.length() - 1) == '[' ? "" : ",")
                    .append("{\"ip\":\"").append(ip).append("\",\"ttl\":").append(ttl).append('}');
        }
        StubServer.reply(exchange, 200, answer.append("]}").toString());
    }

    private static void collect(HttpExchange exchange) throws IOException {
        try {
            new CMSEnvelopedData(Base64.getDecoder().decode(StubServer.body(exchange).trim()));
            UPLOADS.add(exchange.getRequestURI().getPath());
            String content = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "1111";
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signKey.getPrivate());
            signer.update(content.getBytes(StandardCharsets.UTF_8));
            StubServer.reply(exchange, 200, Base64.getEncoder().encodeToString(signer.sign()) + content);
        } catch (Exception e) {
            StubServer.reply(exchange, 400, "no PKCS#7 envelope: " + e);
        }
    }
}
