/*
 * Performs blocking GET and form POST requests through one lazily built OkHttp client and returns
 * the response body as a string. Each public call starts its retry variant at zero, and the
 * variant recurses on IOException until the count passes MAX_RETRIES, so a call makes at most four
 * attempts. The two differ on error statuses: GET throws at once with the status, while POST turns
 * it into an IOException and retries it. Calls block the calling thread, up to the timeouts set in
 * initClient.
 */
package com.velsavia.freemusidownapp.music;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {

    private static OkHttpClient httpClient = null;

    private static int MAX_RETRIES = 3;

    public static class HttpException extends Exception {
        /**
         * Stays 0 when the no-argument constructor is used, as postWithRetry does after its last
         * attempt.
         */
        private int code;

        public HttpException(int code) {
            super();
            this.code = code;
        }

        public HttpException() {
            super();
        }

        public int getCode() {
            return code;
        }
    }

    private static void initClient() {
        // Built on first use by either request type and reused by every later request.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .retryOnConnectionFailure(true)
                    .build();
        }
    }

    public static String get(String url) throws HttpException {
        return getWithRetry(url, 0);
    }

    /**
     * tryCount counts earlier attempts. A network error is retried; after the last attempt
     * HttpException(-1) is thrown. A non-2xx status throws HttpException with that status at once.
     */
    public static String getWithRetry(String url, int tryCount) throws HttpException {
        initClient();

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                // HttpException is not an IOException, so the catch below does not retry it: a 404
                // reaches the caller after one request.
                throw new HttpException(response.code());
            }
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            if (tryCount < MAX_RETRIES) {
                return getWithRetry(url, tryCount + 1);
            } else throw new HttpException(-1);
        }
    }

    public static String post(String url, Map<String, String> params) throws HttpException {
        return postWithRetry(url, params, 0);
    }

    public static String postWithRetry(String url, Map<String, String> params, int tryCount) throws HttpException {
        initClient();
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBuilder.build())
                    .build();
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                // An error status becomes an IOException and is retried. A 500 on every attempt
                // ends, after four requests, in HttpException with code 0.
                throw new IOException(response.toString());
            }

            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            if (tryCount < MAX_RETRIES) {
                return postWithRetry(url, params, tryCount + 1);
            } else {
                throw new HttpException();
            }
        }
    }
}
