/*
 * Drives DownloadManager.requestFile against the stub file server and against a one-shot loopback
 * socket, turning each callback into an "ok/size/state" string so whole callback sequences can be
 * compared. The download helper blocks until a failing or END callback arrives. The first test
 * uploads a file through UploaderManager so the stub has something to serve under its content-hash
 * name. The other tests cover a reply with no signature header, a chunked stream that is cut off,
 * and a non-200 answer.
 */
package com.selroza.downloadfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selroza.stub.StubServer;
import com.selroza.uploadfile.engine.UploaderManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Runs a download and returns its callbacks as "success/size/state". */
    private static List<String> download(String url, File target) throws Exception {
        // Callbacks can arrive on another thread, so the list is touched only under its own lock,
        // both when adding and when copying it for return.
        List<String> calls = new ArrayList<>();
        CountDownLatch end = new CountDownLatch(1);
        new DownloadManager(RuntimeEnvironment.getApplication()).requestFile(url, target.getPath(),
                (ok, size, state) -> {
                    synchronized (calls) {
                        calls.add(ok + "/" + size + "/" + state);
                    }
                    // Any failure counts as the end, not only END, which is how a stream that
                    // fails while still at ING also releases the wait.
                    if (!ok || state == DownloadObserver.DownloadState.END) {
                        end.countDown();
                    }
                });
        // The 30-second bound makes a download that never reports an end fail the test instead of
        // hanging it.
        assertTrue(end.await(30, TimeUnit.SECONDS));
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    // The stub serves the file the upload stored, with an "HS" signature of its own key: the
    // check against the certificate embedded in DownloadEngine stays in force.
    @Test
    public void downloadWritesTheServedFileAndEndsAtTheSignatureCheck() throws Exception {
        // Fills 10000 bytes with byte i equal to i*7 cut to 8 bits; for example, byte 40 is 280 &
        // 0xFF = 24.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "src.pdf");
        Files.write(source.toPath(), data);
        CountDownLatch uploaded = new CountDownLatch(1);
        new UploaderManager(RuntimeEnvironment.getApplication()).uploadFile(source.getPath(),
                "https://files.example/pdf/uploadpdf?jdpin=YWxpY2U%3D", st -> uploaded.countDown());
        assertTrue(uploaded.await(30, TimeUnit.SECONDS));
        // Rebuilds the stored file's URL from the lowercase hex SHA-256 of the content plus
        // ".pdf", without asking the server.
        String stored = "https://files.example/files/"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + ".pdf";

        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "got.pdf");
        // The stored URL is percent-encoded because it travels as the url query parameter of the
        // download request.
        List<String> calls = download("https://files.example/pdf/downloadfile?jdpin=YWxpY2U%3D&url="
                + URLEncoder.encode(stored, "utf-8"), target);

        // The bytes land in full even though the run ends in failure, because the signature check
        // comes after the write.
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertTrue(calls.toString(), calls.get(0).endsWith("/ING"));
        assertTrue(calls.toString(), calls.contains("true/10000/ING"));
        // The last callback is a failure at END with all 10000 bytes counted.
        assertEquals("false/10000/END", calls.get(calls.size() - 1));
    }

    /** Answers one request on loopback with the given raw reply, then closes the connection. */
    private static String serveOnce(String reply) throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough since only one connection is
        // accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing both sockets after the single reply gives the client end of stream right
            // after the reply bytes.
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                // Skips request header lines up to the blank line that ends them; any body is
                // ignored.
                while (!in.readLine().isEmpty()) {
                }
                // ISO-8859-1 maps each char to one byte, so the reply, including the counts in its
                // headers, goes out exactly as written.
                c.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/file.pdf";
    }

    // a reply without the signature header, and one cut off in the middle, end in a failure
    @Test
    public void noSignatureOrABrokenStreamFails() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cut.pdf");
        List<String> calls = download(serveOnce("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello"), target);
        assertEquals("[true/5/ING, false/5/END]", calls.toString());

        // The one 5-byte chunk has no closing zero-length chunk, so the connection ends
        // mid-stream: the failure comes while still at ING, and no END follows.
        calls = download(serveOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n"), target);
        assertEquals("[true/5/ING, false/5/ING]", calls.toString());
    }

    @Test
    public void non200LeavesTheFileAndFails() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.pdf");
        List<String> calls = download("https://files.example/pdf/downloadfile?url=missing", target);
        // The failure is reported at START with size 0, before any write, so the target file is
        // never created.
        assertEquals("[false/0/START]", calls.toString());
        assertFalse(target.exists());
    }
}
