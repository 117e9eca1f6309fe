/*
 * Sends one blocking HTTP request built from name/value pairs and parses the whole reply body as a
 * single JSON object. The pairs become one UTF-8 url-encoded query string, which POST writes as a
 * form body and any other method appends to the URL. Any I/O or JSON error is logged and gives
 * null, and the connection is disconnected on every path.
 */
package com.example.arpms.buspassengerapp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends url-encoded parameters to a server script and reads its JSON reply.
 */
public class JSONParser {

    /**
     * Returns the reply as a JSONObject, or null when there is no reply or it is not JSON.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair param : params) {
                // The separator goes only between pairs, so [a=1, b=2] gives a=1&b=2 with no stray
                // '&'.
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
                // A null value still sends its name followed by '='.
                if (param.getValue() != null) query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            if (method.equals("POST")) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            } else {
                // Any method other than "POST" becomes a GET with the query on the URL; an empty
                // list still adds a bare '?'.
                connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4 KB chunks until read returns -1, then decodes it once, so a
            // multi-byte character split across chunks stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) reply.write(buffer, 0, n);
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("JSON Parser", "No JSON reply from " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
