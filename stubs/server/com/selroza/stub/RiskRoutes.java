package com.selroza.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the risk server (riskshield.example): /mdlExcl.png records the posted model in a
 * blacklist, /isexists.png tells whether the posted model is in it, and /cert.png issues key data
 * (hex HMAC-SHA256 under this run's secret) for the hex-encoded device data posted to it, or an
 * empty reply when the post holds no device info.
 */
class RiskRoutes {

    private static final Set<String> blacklist = ConcurrentHashMap.newKeySet();
    private static final byte[] secret = new byte[32];
    private static final Pattern MODEL = Pattern.compile("\"model\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    static void register() {
        new SecureRandom().nextBytes(secret);
        StubServer.route("/mdlExcl.png", exchange -> {
            String model = model(StubServer.body(exchange));
            if (model == null) {
                StubServer.reply(exchange, 200, "{\"code\":\"001\"}");
                return;
            }
            blacklist.add(model);
            StubServer.reply(exchange, 200, "{\"code\":\"000\"}");
        });
        StubServer.route("/isexists.png", exchange -> {
            String model = model(StubServer.body(exchange));
            String result = model != null && blacklist.contains(model) ? "1" : "0";
            StubServer.reply(exchange, 200, "{\"code\":\"000\",\"result\":\"" + result + "\",\"extra\":\"\"}");
        });
        StubServer.route("/cert.png", exchange -> {
            String device;
            try {
                device = new String(HexFormat.of().parseHex(StubServer.body(exchange).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                device = "";
            }
            if (!device.contains("\"deviceInfo\"")) {
                StubServer.reply(exchange, 200, "");
                return;
            }
            StubServer.reply(exchange, 200, HexFormat.of().formatHex(hmac(device)));
        });
    }

    private static String model(String body) {
        Matcher m = MODEL.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] hmac(String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
