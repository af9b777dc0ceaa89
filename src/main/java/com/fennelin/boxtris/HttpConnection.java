/*
 * Performs one HTTP GET or POST on a background thread and publishes the response body both in its
 * content field and in the static MainActivity.http_result. setData must be called before execute,
 * since onPreExecute uses the context for the connectivity check and doInBackground reads the
 * method and body it sets. The URL is passed as the first execute argument. Failures are not
 * thrown: the result becomes a string starting with "Exception: ". For GET only, onPostExecute
 * also hides MainActivity's progress dialog.
 */
package com.fennelin.boxtris;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection extends AsyncTask<String, Void, String> {

    public String content;
    private Context context;
    private String method = "GET";
    private String postString = "";

    public HttpConnection() {
        this.content = "";
    }

    public void setData(Context context, String method, String postString) {
        this.context = context;
        this.method = method;
        this.postString = postString;
    }

    /**
     * Returns true as soon as any network reports CONNECTED; newer API levels walk getAllNetworks,
     * older ones getAllNetworkInfo. When none is connected it shows a short toast asking the user
     * to connect.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks) {
                networkInfo = cm.getNetworkInfo(mNetwork);
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                if (netInfo != null)
                    for (NetworkInfo ni : netInfo) {
                        if (ni.getState() == NetworkInfo.State.CONNECTED) {
                            Log.i("Network", "NETWORKNAME: " + ni.getTypeName());
                            return true;
                        }
                    }

            }
        }

        Toast.makeText(context, context.getString(R.string.connect_to_internet), Toast.LENGTH_SHORT).show();
        return false;
    }

    protected void onPreExecute() {
        // The returned value only decides whether the toast appears; doInBackground is started
        // either way.
        checkInternetConnection();
    }

    protected String doInBackground(String... params) {
        try {
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);

            // Only the exact string "POST" selects a request body; any other method value is sent
            // as GET.
            if (method.equals("POST")) {
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // writeBytes keeps only the low byte of each char, so postString must already be
                // ASCII or encoded.
                DataOutputStream printout = new DataOutputStream (conn.getOutputStream ());
                printout.writeBytes(postString);
                printout.flush ();
                printout.close ();
            } else {
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
            }

            conn.connect(); // Starts the query

            InputStream responseStream = conn.getInputStream();
            // The body is decoded as UTF-8; readLine drops line terminators, so a reply of "a",
            // newline, "b" is returned as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
            String response = "";
            String line = "";
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            reader.close();
            conn.disconnect();
            return response;

        } catch (Exception e) {
            // Any failure, including an HTTP error status that makes getInputStream throw, is
            // returned as "Exception: " plus the message rather than propagated.
            return "Exception: " + e.getMessage();
        }
    }

    /**
     * Runs on the UI thread after doInBackground, which is why it can hide the progress dialog
     * directly.
     */
    protected void onPostExecute(String result) {
        this.content = result;
        MainActivity.http_result = result;
        if (method.equals("GET")) {
            MainActivity.hideWebProgressDialog();
        }
        Log.d("CONTENT ", this.content);
    }
}
