/*
 * Downloads a URL and parses the body as a JSON object. getJSONFromUrl runs RetrieveJSONTask on
 * the AsyncTask thread pool and blocks its caller until the task ends. It returns null if the
 * request, the parse or the wait fails. The task uses OkHttp with 4-second connect, write and read
 * timeouts. fetchJSONFromUrl does the same job over HttpURLConnection, reading the body as
 * ISO-8859-1 text.
 */
package com.cyledex.videocast.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class JSONUtils {

    private static final String TAG = "JSONUtils";

    private JSONObject fetchJSONFromUrl(String urlString) {

        URL url;
        InputStream is = null;
        HttpURLConnection con;
        BufferedReader reader;
        StringBuilder json;
        JSONObject jObj = null;

        try {
            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(4000);

            is = new BufferedInputStream(con.getInputStream());
            try {
                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "iso-8859-1"));
                json = new StringBuilder();
                String sResponse;
                // readLine strips line breaks and the lines are joined directly; outside string
                // values JSON treats line breaks as plain whitespace, so the structure is
                // unchanged.
                while ((sResponse = reader.readLine()) != null) {
                    json = json.append(sResponse);
                }

                // try to parse the string to a JSON object
                jObj = new JSONObject(json.toString());

            } catch (Exception e) {
                Log.e(TAG, "Failed to parse the json, error:" + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse the json, error:" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        // Null when opening, reading or parsing throws; those errors are only logged.
        return jObj;
    }

    public JSONObject getJSONFromUrl(final String urlString) {

        JSONObject jObj = null;

        try {
            // get waits with no time limit, so the caller is held for up to the task's timeouts. A
            // new task is created on each call because an AsyncTask instance can execute only
            // once.
            jObj = new RetrieveJSONTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * Only JSONUtils can create it, because the constructor is private; onPostExecute is empty
     * because the result is collected through get.
     */
    public class RetrieveJSONTask extends AsyncTask<String, Void, JSONObject> {
        private Exception exception;

        private RetrieveJSONTask() {
        }

        @Override
        public JSONObject doInBackground(String... urls) {

            // A new client is built for every request, so connections are not reused between
            // calls.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .writeTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(4, TimeUnit.SECONDS).build();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .build();

            JSONObject jObj = null;
            try {
                Response response = client.newCall(request).execute();
                // The body is read in full whatever the HTTP status; a non-JSON error page makes
                // the constructor throw, and the method then returns null.
                String responseStr = response.body().string();
                jObj = new JSONObject(responseStr);
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null on any exception, including a malformed URL or a timeout.
            return jObj;
        }

        @Override
        public void onPostExecute(JSONObject json) {
        }
    }
}
