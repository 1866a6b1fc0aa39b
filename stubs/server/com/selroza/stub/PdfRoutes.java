package com.selroza.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The PDF server (pdf-sign.example: /pdf/signpdf, /pdf/generatepdfimage). It signs the documents
 * the file server holds (FileCertRoutes.FILES): one stamp per place the posted keyword is found,
 * one round per stamp and a closing round ("E"); each round's signature is appended to the
 * document and kept with the order. Results go to FILES, which /pdf/downloadfile serves.
 */
public class PdfRoutes {

    static final String FILES_URL = "https://files.example/signed/";

    /** An order's stamp count and the signature data posted for it, round by round. */
    static final class Order {
        int size;
        final List<JSONObject> signatures = new ArrayList<>();
    }

    static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();

    static void register() {
        StubServer.route("/pdf/signpdf", FileCertRoutes.checked(PdfRoutes::sign));
        StubServer.route("/pdf/generatepdfimage", FileCertRoutes.checked(PdfRoutes::preview));
    }

    /** Answers the path of the posted url's preview image; respcode 1 for a url that is no PDF. */
    private static void preview(HttpExchange exchange) throws Exception {
        String url = new JSONObject(StubServer.body(exchange)).getString("url");
        if (!url.endsWith(".pdf")) {
            StubServer.reply(exchange, 200, new JSONObject().put("respcode", "1").put("respmsg", "not a pdf").toString());
            return;
        }
        String name = url.substring(url.lastIndexOf('/') + 1).replaceFirst("\\.pdf$", "");
        StubServer.reply(exchange, 200, new JSONObject().put("respcode", "0")
                .put("respmsg", "https://files.example/preview/" + name + ".png").toString());
    }

    /**
     * Round 1 ("S") names the document in jdcloudurl (a remote file) or nfsurl (an uploaded one),
     * later rounds the previous round's nfsurl. Answers num = signatures so far and size = stamps,
     * or 0 and 0 with the signed file (itrusname) and its html page (htmlurl) after the "E" round.
     */
    private static void sign(HttpExchange exchange) throws Exception {
        JSONObject post = new JSONObject(StubServer.body(exchange));
        String id = post.getString("orderid");
        String status = post.getString("status");
        byte[] doc = FileCertRoutes.FILES.get(post.optString("jdcloudurl", post.optString("nfsurl")));
        JSONObject answer = new JSONObject().put("respcode", "1");
        if (doc == null) {
            StubServer.reply(exchange, 200, answer.put("respmsg", "no such file").toString());
            return;
        }
        if ("S".equals(status)) {
            Order order = new Order();
            String keyword = new String(Base64.getDecoder().decode(post.getString("keyword")), StandardCharsets.UTF_8);
            order.size = new String(doc, StandardCharsets.UTF_8).split(Pattern.quote(keyword), -1).length - 1;
            ORDERS.put(id, order);
        }
        Order order = ORDERS.get(id);
        if (order == null || order.size == 0) {
            StubServer.reply(exchange, 200, answer.put("respmsg", "no order or no place to sign").toString());
            return;
        }
        int done;
        synchronized (order) {
            order.signatures.add(post);
            done = order.signatures.size();
        }
        byte[] signed = concat(doc, ("%signature " + done + " " + post.getString("ph") + "\n").getBytes(StandardCharsets.US_ASCII));
        String url = FILES_URL + id + "/" + done + ".pdf";
        String itrus = "";
        String html = "";
        boolean end = "E".equals(status);
        if (end) {
            url = itrus = FILES_URL + id + "/" + post.getString("signedname");
            html = itrus.replaceFirst("\\.pdf$", "") + ".html";
            StringBuilder page = new StringBuilder("<html><body><h1>order " + id + "</h1>\n");
            for (JSONObject s : order.signatures) {
                page.append("<p>signature ").append(s.getInt("num")).append(" by ")
                        .append(new String(Base64.getDecoder().decode(s.getString("jdpin")), StandardCharsets.UTF_8)).append("</p>\n");
            }
            FileCertRoutes.FILES.put(html, page.append("<a href=\"" + itrus + "\">signed file</a></body></html>\n")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        FileCertRoutes.FILES.put(url, signed);
        answer.put("respcode", "0").put("nfsurl", url).put("htmlurl", html).put("itrusname", itrus)
                .put("signedname", post.getString("signedname")).put("num", end ? 0 : done).put("size", end ? 0 : order.size)
                .put("signhash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(signed)));
        StubServer.reply(exchange, 200, answer.toString());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
