/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service that can't be had
 * here). Its login dialog takes an account name and uses it as the access token; request() sends
 * Graph calls to GRAPH_BASE_URL, which the start and the tests point at the server replacement.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

    public static String GRAPH_BASE_URL = "https://graph.facebook.com/";

    /** How long a login lasts, in milliseconds. */
    static final long SESSION_LENGTH = 24L * 60 * 60 * 1000;

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /** Shows the login dialog: one field for the account name, OK and Cancel. */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        final EditText account = new EditText(activity);
        account.setSingleLine(true);
        new AlertDialog.Builder(activity)
                .setTitle("Facebook login (" + mAppId + ")")
                .setMessage("Account name")
                .setView(account)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setAccessToken(account.getText().toString().trim());
                        setAccessExpires(System.currentTimeMillis() + SESSION_LENGTH);
                        Bundle values = new Bundle();
                        values.putString("access_token", mAccessToken);
                        values.putString("expires_in", Long.toString(SESSION_LENGTH / 1000));
                        listener.onComplete(values);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    /** The dialog above reports its outcome itself: no activity result belongs to this login. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        setAccessToken(null);
        setAccessExpires(0);
        return "true";
    }

    /** Sends a Graph call with the session's token and returns the reply's body. */
    public String request(String graphPath, Bundle params, String httpMethod)
            throws MalformedURLException, IOException {
        StringBuilder body = new StringBuilder();
        if (mAccessToken != null) {
            params.putString("access_token", mAccessToken);
        }
        for (String key : params.keySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        }
        boolean post = "POST".equals(httpMethod);
        String url = GRAPH_BASE_URL + graphPath + (post ? "" : "?" + body);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (post) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
        in.close();
        return reply.toString("UTF-8");
    }

    public static interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
