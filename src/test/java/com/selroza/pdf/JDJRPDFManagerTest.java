/*
 * Runs JDJRPDFManager signing and viewing against the stub servers, collecting each observer call
 * into a queue and insisting on exactly one call per request. Signing is guarded by a single
 * permit, JDJRPDFManagerImpl.semp, so each sign first checks that the permit is free. One test
 * uploads a small PDF to get a remote URL, signs it and fetches the signed HTML page. Others check
 * the State reported by each failing step, and check the viewer's preview path.
 */
package com.selroza.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selroza.pdf.JDJRPDFObserver.State;
import com.selroza.stub.StubServer;
import com.selroza.uploadfile.engine.UploaderManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JDJRPDFManagerTest {

    /**
     * Its SHA-256 names the copy stored on the file server, which lets remotePdf and the signing
     * test rebuild URLs from it.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj (Party A: sign here) (Party B: sign here) endobj\n%%EOF\n"
            .getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** What an observer was told. */
    static final class Result {
        State st;
        JDJRPDFObserver.ResultMsg msg;
        JDJRPDFObserver.PDFSignInfo info;
    }

    /**
     * Each observer call becomes a Result, so the test thread can assert on all three arguments
     * after polling.
     */
    static JDJRPDFObserver collect(LinkedBlockingQueue<Result> results) {
        return (st, msg, info) -> {
            Result r = new Result();
            r.st = st;
            r.msg = msg;
            r.info = info;
            results.add(r);
        };
    }

    static Result await(LinkedBlockingQueue<Result> results) throws Exception {
        Result r = results.poll(60, TimeUnit.SECONDS);
        // A second result within 300 ms fails the test, which catches an observer called more than
        // once for one request.
        assertNull("one result per call", results.poll(300, TimeUnit.MILLISECONDS));
        return r;
    }

    /** Signs as an app does, once the single permit is free (a bounded wait, so nothing hangs). */
    static Result sign(String pin, String file, String order) throws Exception {
        // Taking the permit and releasing it at once only proves it is free; keeping it would
        // leave the sign call below waiting on it.
        assertTrue("the previous call freed the permit", JDJRPDFManagerImpl.semp.tryAcquire(30, TimeUnit.SECONDS));
        JDJRPDFManagerImpl.semp.release();
        LinkedBlockingQueue<Result> results = new LinkedBlockingQueue<>();
        new JDJRPDFManager(RuntimeEnvironment.getApplication()).signPDF(pin, file, "extra", order, "biz",
                "{}", "{}", "ref", "sign here", "Party A: " + pin, collect(results));
        return await(results);
    }

    static File local(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Puts PDF on the file server (the upload stores it; its reply fails the embedded-cert check). */
    static String remotePdf() throws Exception {
        CountDownLatch uploaded = new CountDownLatch(1);
        new UploaderManager(RuntimeEnvironment.getApplication()).uploadFile(local("contract.pdf", PDF).getPath(),
                "https://files.example/pdf/uploadpdf?jdpin=Y2Fyb2w%3D", st -> uploaded.countDown());
        assertTrue(uploaded.await(30, TimeUnit.SECONDS));
        // The stored URL is /files/ plus the lowercase hex SHA-256 of PDF plus ".pdf".
        return "https://files.example/files/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PDF)) + ".pdf";
    }

    // Two places hold the keyword: rounds S, M and E, then the page of the signed file is fetched.
    @Test
    public void remoteUrlSignsInRoundsAndTheSignedPageDownloads() throws Exception {
        String url = remotePdf();
        Result r = sign("carol", url, "order-7");
        assertEquals(State.OK, r.st);
        assertEquals("0", r.msg.getResultCode());
        String signed = "https://files.example/signed/order-7/" + url.substring(28, url.length() - 4) + "signed";
        assertEquals(signed + ".pdf", r.info.getSignedFileUrl());
        // The HTML link goes through the sign server's download route, with the pin and the
        // encoded signed ".html" URL as query parameters.
        assertEquals("https://pdf-sign.example/pdf/downloadfile?jdpin=Y2Fyb2w%3D&url="
                + URLEncoder.encode(signed + ".html", "utf-8"), r.info.getSignedHtmlUrl());

        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "signed.html");
        // With no observer passed, completion is found by polling the file until it ends with the
        // closing html tag or 30 seconds pass.
        new JDJRPDFSigner(RuntimeEnvironment.getApplication()).downloadPDF(r.info.getSignedHtmlUrl(), page.getPath(), null);
        String html = "";
        for (long end = System.currentTimeMillis() + 30000; !html.endsWith("</html>\n") && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            html = page.exists() ? new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8) : "";
        }
        // Three signature lines appear in order, all by the signing pin.
        assertTrue(html, html.contains("<p>signature 1 by carol</p>\n<p>signature 2 by carol</p>\n<p>signature 3 by carol</p>"));
    }

    // Each failing step reports its State and frees the permit for the next call.
    @Test
    public void failingStepsReportTheirStateAndFreeTheNextCall() throws Exception {
        // A null order id is reported as a parameter error.
        assertEquals(State.PARAMETER_ERROR, sign("dave", "https://files.example/files/a.pdf", null).st);
        Result refused = sign("mallory", "https://files.example/files/a.pdf", "order-8");
        assertEquals(State.APPLYCERT_ERROR, refused.st);
        // Even a failed result carries the order id back in its info.
        assertEquals("order-8", refused.info.getOrderId());
        // the server holds no such document
        Result unknown = sign("dave", "https://files.example/files/none.pdf", "order-9");
        assertEquals(State.SERVER_ERROR, unknown.st);
        // The failing info echoes the file URL it was asked to sign.
        assertEquals("https://files.example/files/none.pdf", unknown.info.getFileUrl());
    }

    // A local file is uploaded first; the upload's reply fails the check against the certificate
    // embedded in UploaderEngine, which stays in force. viewPDF uploads first too.
    @Test
    public void localFilesEndAtTheUploadCertificateCheck() throws Exception {
        String file = local("local.pdf", PDF).getPath();
        Result r = sign("dave", file, "order-10");
        assertEquals(State.UPLOAD_FILE_FAILED, r.st);
        // The info keeps the local path, since the upload never completed.
        assertEquals(file, r.info.getFileUrl());

        LinkedBlockingQueue<Result> results = new LinkedBlockingQueue<>();
        // viewPDF goes through the same upload step, so it fails with the same State.
        JDJRPDFManagerImpl.newInstance(RuntimeEnvironment.getApplication()).viewPDF("dave", file, collect(results));
        assertEquals(State.UPLOAD_FILE_FAILED, await(results).st);
    }

    @Test
    public void viewerAnswersThePreviewPath() throws Exception {
        LinkedBlockingQueue<Result> results = new LinkedBlockingQueue<>();
        new JDJRPDFViewer(RuntimeEnvironment.getApplication()).pdfViewer("Y2Fyb2w=",
                "https://files.example/files/contract.pdf", collect(results));
        Result r = await(results);
        assertEquals(State.OK, r.st);
        // The preview path comes back as the result message, with no sign info.
        assertEquals("https://files.example/preview/contract.png", r.msg.getResultMsg());
        assertNull(r.info);

        // a refusal from the server reaches the observer too
        new JDJRPDFViewer(RuntimeEnvironment.getApplication()).pdfViewer("Y2Fyb2w=",
                "https://files.example/files/contract.txt", collect(results));
        // The queue is reused; the extra poll in await already showed it was empty.
        assertEquals(State.SERVER_ERROR, await(results).st);
    }
}
