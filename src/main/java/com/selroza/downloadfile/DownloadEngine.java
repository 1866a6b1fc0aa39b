/*
 * Downloads a file over HTTP on a RealTimeThreadPool worker, saves it to a given path, then checks
 * a signature sent with it before reporting the result. requestFile queues an HttpFileTask, whose
 * run sends a POST, reads the HS response header, streams the body to disk through readFile and
 * passes the saved path and header to checkPDFSignature. Progress and outcome reach the caller's
 * FileObserver through notifyUser on the worker thread, using one FileResponse per task that each
 * step updates in place. Socket timeouts start a fresh attempt; any other failure ends the task.
 */
package com.selroza.downloadfile;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.selroza.dns.RealTimeThreadPool;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.selroza.tools.StringTools;
import com.talrinor.platform.CryptoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadEngine {
    private static final String LOG_TAG                 = "DownloadEngine";
    /**
     * Both timeouts are in milliseconds and apply to each attempt: up to 10 s to connect, and up
     * to 10 s of waiting on each read.
     */
    private static final int CONNECT_TIMEOUT            = 10000;
    private static final int TRANSMIT_TIMEOUT           = 10000;
    /**
     * Total attempts per task, not extra retries: with 5, the task gives up after the fifth
     * consecutive socket timeout.
     */
    private static final int NET_TRY_CONN_TIMES         = 5;
    private static final int FILE_BUFFER_LEN            = 4096; // 4K

    /**
     * Called on the download worker thread, once per chunk written and once more when the task
     * ends or stops early; the same FileResponse instance is passed each time.
     */
    public interface FileObserver {
        public void done( String url, FileResponse response );
    }
    
    Context mContext;

    public DownloadEngine(Context context) {
       this.mContext = context;
       mCryptoUtils = CryptoUtils.newInstance(this.mContext);
    }

    /**
     * Returns at once, with the download running on the pool thread; null arguments are rejected
     * here rather than reported through the observer.
     */
    public void requestFile( final String url, final String fullpath, final FileObserver fileObserver ) {
        if( url == null || fullpath == null || fileObserver == null ) {
            throw new NullPointerException( "requestFile parameters can not null !" );
        }

        LorasLogUtil.i(LOG_TAG,"request file: "+ url);
        RealTimeThreadPool.getInstance().execute( new HttpFileTask( url, fullpath, fileObserver ) );
    }

    private void notifyUser( final FileObserver fileObserver, final String url,
            final FileResponse response ) {
        fileObserver.done( url, response );
    }

    /**
     * Replaces any file at fullpath with the bytes of is and returns true only when the stream was
     * read to its end and the output closed without error; a null stream returns false and touches
     * no file.
     */
    private boolean readFile( InputStream is, final String fullpath, final String url,
            FileResponse response, FileObserver fileObserver ) {
        
        boolean ret  = false;
        LorasLogUtil.i(LOG_TAG,"readFile");
        if( null != is ) {
            File file = new File( fullpath );
            // An existing file is deleted and then recreated; if either step fails, readFile
            // returns false before any byte is read.
            if( file.exists() ) {
                boolean deleted = file.delete();
                if( !deleted ) {
                    LorasLogUtil.e(LOG_TAG," failed to delete the existed file !!!" );
                    return false;
                }
                LorasLogUtil.i(LOG_TAG,"delete the old file, "+ fullpath);
            }

            try {
                boolean created = file.createNewFile();
                if( !created ) {
                    LorasLogUtil.i(LOG_TAG," failed to createNewFile !!!" );
                    return false;
                }
                LorasLogUtil.i(LOG_TAG,"create a new file, "+ fullpath);
            } catch( IOException e ) {
                LorasLogUtil.i(LOG_TAG,"createNewFile exception");
                e.printStackTrace();
                return false;
            }

            OutputStream os = null;
            // Assumed successful until an exception, an early stop or a failed close clears it.
            ret = true;
            byte[] data     = new byte[FILE_BUFFER_LEN];
            int total       = 0;
            int len         = 0;
            try {
                os = new FileOutputStream( file );
                while( true ) {
                    len = is.read( data );
                    // Each chunk adds to the running total and reports progress: a 10,000-byte
                    // body read in full 4,096-byte chunks reports 4,096, 8,192 and 10,000, though
                    // read may return fewer bytes per call.
                    if( len > 0 ) {
                        os.write( data, 0, len );
                        total += len;
                        response.setDownloadedSize( total );
                        response.setResponseState( FileResponse.State.OK );
                        response.setDownloadState( FileResponse.DownloadState.ING );
                        notifyUser( fileObserver, url, response );
                    }
                    // Only end of stream (-1) ends the loop; a read of 0 bytes just goes round
                    // again.
                    if( len == -1 ) {
                        break;
                    }
                }
                os.flush();
                if(len != -1) {
                    LorasLogUtil.i(LOG_TAG,"request is stoped or engine uninited");
                    ret = false;
                }
            } catch( FileNotFoundException e ) {
                LorasLogUtil.i(LOG_TAG,"FileNotFoundException");
                e.printStackTrace();
                ret = false;
            } catch( IOException e ) {
                LorasLogUtil.i(LOG_TAG,"IOException");
                e.printStackTrace();
                ret = false;
            } finally {
                if( null != os ) {
                    try {
                        os.close();
                    } catch( IOException e ) {
                        LorasLogUtil.i(LOG_TAG,"when close ouput failed to readFile by "+ e.toString());
                        e.printStackTrace();
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Hash algorithm identifier passed to both getPDFHash and verifyP1SignMsg, so hashing and
     * verification use the same value.
     */
    private final static int SHA256_NID = 672;
    private CryptoUtils mCryptoUtils;

    // returns 1 when the signature is valid, otherwise the ordinal of the failure state
    private int checkPDFSignature(String fileName, String hs)
    {
        // Starts as the success value and is replaced only by a failure ordinal; run treats
        // exactly 1 as verified.
        int signResult = 1;

        Log.i("DownloadEngine", "checkPDFSignature signature= " + hs);
        // A response without the HS header is reported as a signature failure without hashing the
        // file.
        if (hs == null) {
            return FileResponse.State.PDF_SIGN_FAILED.ordinal();
        }

        byte[] finHash = mCryptoUtils.getPDFHash(fileName, SHA256_NID);

        // The hash result carries an error code and data; the code is compared as text with
        // "00000" below, and only then is the data used.
        byte[] errCode = com.selroza.tools.JDJRSecureUtils.getErrorCode(finHash);

        byte[] retData = com.selroza.tools.JDJRSecureUtils.getRetData(finHash);

        // NO_WRAP gives the Base64 text on one line, and that text's bytes, not the raw hash, are
        // what the signature is checked against.
        String hashBase64 = Base64.encodeToString(retData, Base64.NO_WRAP);

        Log.i("DownloadEngine", "checkPDFSignature hashBase64= " + hashBase64);

        if(new String(errCode).equals("00000"))
        {
            byte[] result;

            String certString = "MIIEhzCCA2+gAwIBAgIUb9PENTGiiBPWjL8R43mOe8tiG1swDQYJKoZIhvcNAQEFBQAwXjEYMBYGA1UEAwwPV2FuZ1lpbiBVc2VyIENBMR8wHQYDVQQLDBZXYW5nWWluIFNlY3VyaXR5Q2VudGVyMRQwEgYDVQQKDAtXYW5nWWluLmNvbTELMAkGA1UEBhMCQ04wHhcNMTcwNzI2MDIzODA0WhcNMTgwNzI2MDIzODA0WjBjMQswCQYDVQQLDAJqcjELMAkGA1UECgwCamQxJDAiBgkqhkiG9w0BCQEWFXd5d2FuZ3RpZWNoZW5nQGpkLmNvbTEhMB8GA1UEAwwYQUtTKFBVQkxJQykoQUtTMDAwMDBBS1MpMIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEA4YeUWdrlIHTum9Pi/NdRcg981sfYWLeRwfpB5pIpqjc5UXvYn4i2RdeeYX965xmifxxtK8rqCrhg8fgrJfuykMxiBWlPg4fdjndAC1LuDmdQUGnQiytBpqGLfRNCbUobz61BDNB1m6mzr/QzpdmGz/zf28ml/cKhHVHOsSyzWA4Rfpxrt5lQ7uX5ixZ9gtc7bnJzEZm1EMHgP++Svfg9mXvDU/sDaoaaDBVD78BPeLT7wdX3GGFz8tO1okFz3uykd1prEYIzABG2Kw9VSFeqjcFxTne4fP7yvNO5zwmjzGD4vvHKUUOudzTFOA/xWaWNgpzzWXx+Ly1T6zdq/RCu3QIBA6OCATgwggE0MAkGA1UdEwQCMAAwCwYDVR0PBAQDAgTwMGwGA1UdLgRlMGMwYaBfoF2GW2h0dHA6Ly90b3BjYS5kLmNoaW5hYmFuay5jb20uY24vcHVibGljL2l0cnVzY3JsP0NBPTFFRTQ1QjcxNkQwOUE0OTI4MkIxMzQ2QTJDQzNDNjI3MzExMzgwRUIwbAYDVR0fBGUwYzBhoF+gXYZbaHR0cDovL3RvcGNhLmQuY2hpbmFiYW5rLmNvbS5jbi9wdWJsaWMvaXRydXNjcmw/Q0E9MUVFNDVCNzE2RDA5QTQ5MjgyQjEzNDZBMkNDM0M2MjczMTEzODBFQjAfBgNVHSMEGDAWgBQIrG8B7ru+w5RXOmnV3H+vfhy04DAdBgNVHQ4EFgQU2ANXt2VNVFykKkkP7qOzEzs+AVIwDQYJKoZIhvcNAQEFBQADggEBABT6RpA8S1dbwRreohU8q8yRCARjAKAlZYqQBPV3vdSu7YXxuIKV2adhOyasVadpeMNNsMQmtQxN93n+uo7OJH/HB/1PYGM8bGv0qHuNGX5B90UZeJSQxYjYuGrQJQd24bVRRZuaeEIC7Gkq6zI52APt/TiLtvga7UC+iSmtN8Q/OkN+fQBpexDX4iInyG/lUXrXZ69SiJw2u1WnrPMDHbjOaoocEWwZdhqjOSVDz0t40IrtHc/TQERNHTAlBsm5EqQMEiThIgEkJjFUc+Y0AMrHr9KbODgDGAcH1EcdMMM4FbF6yd0TiGIxFnqngcKFet52lxo+5L/VsSQrFhxUohM=";
            // The certificate text is passed as its Base64 characters in the platform default
            // charset, not as decoded bytes.
            byte[] serverCertByte = certString.getBytes();

            // Arguments are the certificate bytes, the hash identifier, the hash text bytes and
            // the HS header value's bytes.
            result =mCryptoUtils.verifyP1SignMsg(serverCertByte, SHA256_NID, hashBase64.getBytes(), hs.getBytes());

            byte[] tempErr = com.selroza.tools.JDJRSecureUtils.getErrorCode(result);

            // Verification passes only when the result's error code reads "00000", leaving
            // signResult at 1.
            if(new String(tempErr).equals("00000")) {
                Log.i("DownloadEngine", "verifyP1SignMsg success");
            }
            else
            {
                signResult = FileResponse.State.PDF_SIGN_FAILED.ordinal();
            }
        }
        else
        {
            // Hashing failed, so the signature is never checked.
            signResult = FileResponse.State.PDF_HASH_FAILED.ordinal();
        }

        return signResult;

    }


    /**
     * Download of a single url to a single path; its FileResponse is shared across retries, so the
     * state set by the last attempt is what the observer finally receives.
     */
    private class HttpFileTask implements Runnable {
        private String              mUrl;
        private String              mFileSaveFullPath;
        private FileResponse        m_Response;
        private FileObserver        m_Observer;
        /**
         * Holds the "HS" header of the latest response handled by this task.
         */
        private String              pdfSign;

        public HttpFileTask(String url, String fullpath, FileObserver fileObserver ) {
            mUrl               = url;
            mFileSaveFullPath  = fullpath;
            m_Response         = new FileResponse();
            m_Observer         = fileObserver;
        }

        @SuppressWarnings("unused")
        public void run() {
            HttpURLConnection urlConnection = null;

            if( null == mUrl ) {
                m_Response.setResponseState( FileResponse.State.BAD_URL );
                notifyUser( m_Observer, mUrl, m_Response );
                return;
            }

            // An invalid save path is reported as IO_ERROR before any network use; StringTools
            // decides what counts as valid.
            if( !StringTools.isFileFullPathValid( mFileSaveFullPath ) ) {
                m_Response.setResponseState( FileResponse.State.IO_ERROR );
                notifyUser( m_Observer, mUrl, m_Response );
                return;
            }
            // connTryTime counts remaining attempts; every outcome except a socket timeout sets it
            // to 0, which ends the loop in finally.
            int connTryTime   = NET_TRY_CONN_TIMES;
            boolean isRequest = true;

            while( isRequest ) {
                try {
                    URL url = new URL(mUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout( CONNECT_TIMEOUT );
                    urlConnection.setReadTimeout( TRANSMIT_TIMEOUT );
                    // Asks for an unencoded body so the stream bytes are saved as served, without
                    // transparent decompression.
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");                    
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);  
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setUseCaches(false); 
                    // The output stream is flushed and closed without writing, so the POST is sent
                    // with an empty body.
                    urlConnection.getOutputStream().flush();
                    urlConnection.getOutputStream().close();  
                    
                    // getHeaderField sends the request and reads the headers; a missing HS header
                    // yields null.
                    pdfSign = urlConnection.getHeaderField("HS");

                    final int resCode = urlConnection.getResponseCode();
                    m_Response.setResponseCode( resCode );
                    // A non-200 code is final: no file is written and no retry happens, since
                    // connTryTime is set to 0 below.
                    if(resCode != HttpURLConnection.HTTP_OK)
                    {
                       m_Response.setResponseState( FileResponse.State.REQUEST_FAILED );
                    } else {
                        InputStream is = urlConnection.getInputStream();
                        LorasLogUtil.i(LOG_TAG,"is="+is.toString());
                        final boolean isRead = readFile( is, mFileSaveFullPath, mUrl, m_Response, m_Observer );
                        if( true == isRead) {
                            int signcheck;
                            // Verification runs only after the whole file is on disk, against the
                            // saved path.
                            signcheck = checkPDFSignature(mFileSaveFullPath, pdfSign);
                            if(signcheck == 1) {
                                m_Response.setResponseState( FileResponse.State.OK );
                                m_Response.setDownloadState( FileResponse.DownloadState.END );
                            } else {
                                // A file that fails verification stays on disk; only the state
                                // reports PDF_VERIFY_FAILED.
                                m_Response.setResponseState( FileResponse.State.PDF_VERIFY_FAILED );
                                m_Response.setDownloadState( FileResponse.DownloadState.END );
                            }
                       
                        } else {
                            // Download state is not set to END here, so it keeps whatever readFile
                            // last set, such as ING.
                            m_Response.setResponseState( FileResponse.State.IO_ERROR );
                        }
                        is.close();
                    }
                    connTryTime = 0;
                } catch( IllegalStateException e ) {
                    m_Response.setResponseState( FileResponse.State.REQUEST_FAILED );
                    LorasLogUtil.i(LOG_TAG,"failed to do http req by "+ e.toString());
                    e.printStackTrace();
                    connTryTime = 0;
                } catch( MalformedURLException e ) {
                    m_Response.setResponseState( FileResponse.State.BAD_URL );
                    LorasLogUtil.i(LOG_TAG,"failed to do http req by "+ e.toString());
                    e.printStackTrace();
                    connTryTime = 0;
                } catch( IOException e ) {
                    // only socket timeouts are retried, up to NET_TRY_CONN_TIMES
                    if( e instanceof SocketTimeoutException ) {
                        // Trace with 5 attempts: timeouts leave 4, 3, 2, 1, then 0, the log shows
                        // retry counts 1 to 5, and the last state is TIME_OUT.
                        connTryTime--;    
                        m_Response.setResponseState( FileResponse.State.TIME_OUT );
                        LorasLogUtil.i(LOG_TAG,"socket timeout !  retry "+ (NET_TRY_CONN_TIMES-connTryTime) +" times."+ e.toString());
                    } else {
                        m_Response.setResponseState( FileResponse.State.REQUEST_FAILED );
                        LorasLogUtil.i(LOG_TAG,"failed to do http req by "+ e.toString());
                        e.printStackTrace();
                        connTryTime = 0;
                    }
                } finally {
                    if( 0 == connTryTime ) {
                        isRequest = false;
                    } else {
                        isRequest = true;
                        LorasLogUtil.i(LOG_TAG,"retry to do http req ...  ");
                    }
                    // Each attempt's connection is disconnected, so a retry always opens a new
                    // one.
                    if( null != urlConnection ) {
                        urlConnection.disconnect();
                    }
                }
            }
            // The final report, sent after the loop whatever the outcome; the early exits above
            // report on their own.
            notifyUser( m_Observer, mUrl, m_Response );
        }
    }
}
