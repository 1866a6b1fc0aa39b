/*
 * Robolectric tests that run the upload manager against the local stub server, started once for
 * the class, and check the single state each upload reports. The upload helper collects callback
 * results in a blocking queue, waits up to 30 seconds for the first and then 300 ms more to make
 * sure no second one follows.
 */
package com.selroza.uploadfile.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selroza.stub.StubServer;
import com.selroza.uploadfile.engine.UploaderObserver.RetState;
import com.selroza.uploadfile.engine.UploaderObserver.State;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploaderManagerTest {

    private static final String UPLOAD = "https://files.example/pdf/uploadpdf";

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    private static RetState upload(String file, String url) throws Exception {
        LinkedBlockingQueue<RetState> results = new LinkedBlockingQueue<>();
        new UploaderManager(RuntimeEnvironment.getApplication()).uploadFile(file, url, results::add);
        RetState st = results.poll(30, TimeUnit.SECONDS);
        assertNull("one result per upload", results.poll(300, TimeUnit.MILLISECONDS));
        return st;
    }

    /**
     * The file is rewritten on every call under the app's files directory and begins with a PDF
     * header.
     */
    private static String pdf() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "up.pdf");
        Files.write(file.toPath(), "%PDF-1.4 upload test".getBytes());
        return file.getPath();
    }

    // The stub stores the file and signs its reply with its own key: the check against the
    // certificate embedded in UploaderEngine stays in force and gives SERVER_ERROR.
    @Test
    public void completeUploadEndsAtTheServerCertificateCheck() throws Exception {
        RetState st = upload(pdf(), UPLOAD + "?jdpin=YWxpY2U%3D");
        assertEquals(State.SERVER_ERROR, st.getState());
        assertNull(st.getRespCode());
    }

    @Test
    public void badUrlAndMissingFileGiveBadUrl() throws Exception {
        assertEquals(State.BAD_URL, upload(pdf(), "not a url").getState());
        // A path that does not exist is expected to be reported as BAD_URL, the same state as a
        // malformed URL.
        assertEquals(State.BAD_URL, upload("/no/such/file.pdf", UPLOAD + "?jdpin=YWxpY2U%3D").getState());
    }

    @Test
    public void non200GivesRequestFailed() throws Exception {
        // Without the jdpin query parameter the stub's upload route answers 400, which the manager
        // is expected to report as REQUEST_FAILED.
        assertEquals(State.REQUEST_FAILED, upload(pdf(), UPLOAD).getState());
    }
}
