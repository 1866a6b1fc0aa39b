/*
 * Sends one POST request whose body is the given string and returns the response body as text. The
 * request type picks the target address, which is stored in the instance field before the
 * connection opens. The body is written as UTF-8, and on HTTP 200 the response lines are read and
 * joined. Every failure, whether a non-200 status or a caught exception, is logged and yields an
 * empty string rather than null. The connection is always disconnected in finally.
 */
package com.selroza.datacollector;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpHandler {

    private static final String TAG="HttpHandler";
    /**
     * Every call writes this and reads it right after, so concurrent calls should not share one
     * instance. A request type matching neither branch leaves the previous address in place.
     */
    String SERVER_ADDRESS = null;
    enum RequestType{
        UPLOAD_INFO,//上传设备信息
        REQUEST_DEGRADE_INFO,//降级标志位更新
    }
    public HttpHandler() {

    }
    /**
     * method: sendHttpRequest(String,RequestType)
     *
     * @param uploadInfo 需要发送的数据
     * @param request 请求类型，决定发送的地址
     */
    public String sendHttpRequest(String uploadInfo, RequestType request){


        if (request == RequestType.UPLOAD_INFO)
            SERVER_ADDRESS = "http://collector.example/up/httpdns";
        else if(request == RequestType.REQUEST_DEGRADE_INFO)
            SERVER_ADDRESS = "http://collector.example/down/func";

        LorasLogUtil.i(TAG, "sendPostHttp: reqData="+uploadInfo);

        String path = SERVER_ADDRESS;
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();

            /* 设置传送的method=POST */
            connection.setRequestMethod("POST");
            connection.setRequestProperty("ET", "P");

            connection.setRequestProperty("Accept-Charset", "UTF-8");

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("connection", "close");
            // This sets a process-wide system property, so it affects other connections in the
            // process, not only this one.
            System.setProperty("http.keepAlive", "false");

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
            outputStreamWriter.write(uploadInfo);
            outputStreamWriter.flush();
            // Closing the writer ends the request body. getResponseCode below then completes the
            // exchange and waits for the reply.
            outputStreamWriter.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                // readLine drops line terminators, so a multi-line reply is joined without
                // separators. The reader uses the platform default charset, not the UTF-8 used for
                // the request.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                bufferedReader.close();
            } else {
                LorasLogUtil.e(TAG, "http status code:" + connection.getResponseCode());
            }
        } catch (UnsupportedEncodingException e) {
            LorasLogUtil.e(TAG, "sendHttpRequest UnsupportedEncodingException:" + e.getMessage());
            e.printStackTrace();
        } catch (ProtocolException e) {
            LorasLogUtil.e(TAG, "sendHttpRequest ProtocolException:" + e.getMessage());
            e.printStackTrace();
        } catch (MalformedURLException e) {
            LorasLogUtil.e(TAG, "sendHttpRequest MalformedURLException:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LorasLogUtil.e(TAG, "sendHttpRequest IOException:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        String receivedInfo = stringBuilder.toString();
        LorasLogUtil.i(TAG, "sendHttpRequest receiveData:" + receivedInfo);
        return receivedInfo;
    }

}
