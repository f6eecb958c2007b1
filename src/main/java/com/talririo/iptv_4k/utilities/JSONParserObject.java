/*
 * Sends blocking HTTP requests and returns the response body as text, JSONObject or JSONArray.
 * Both JSON methods go through makeTextHttpRequest and then parse its text. Since networking on
 * Android's main thread throws, callers must run these from a worker thread.
 */
package com.talririo.iptv_4k.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Asks the backend over HTTP; null (text: "") when the request or the parsing fails.
public class JSONParserObject {

    public JSONObject makeJobjectHttpRequest(String url, String method, String params) {
        try {
            // new JSONObject("") throws and lands here too, so callers cannot tell a network
            // failure from a bad body.
            return new JSONObject(makeTextHttpRequest(url, method, params));
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray makeJarrayHttpRequest(String url, String method, String params) {
        try {
            return new JSONArray(makeTextHttpRequest(url, method, params));
        } catch (Exception e) {
            return null;
        }
    }

    // GET sends the params in the query, POST in the body.
    public String makeTextHttpRequest(String url, String method, String params) {
        try {
            // Only the exact string "POST" sends a body. Any other method puts nonempty params
            // after "?".
            boolean post = method.equals("POST");
            // For example, GET with params "a=1&b=2" requests url?a=1&b=2, and params "" leaves
            // url unchanged. params must be non-null and already URL-encoded, since they are
            // appended as they are.
            HttpURLConnection connection = (HttpURLConnection) new URL(post || params.equals("") ? url : url + "?" + params).openConnection();
            connection.setConnectTimeout(Globals.REGISTRATION_TIMEOUT);
            connection.setReadTimeout(Globals.WAIT_TIMEOUT);
            connection.setRequestMethod(method);
            if (post) {
                connection.setDoOutput(true);
                // The body is sent as form data, so params must already be key=value pairs joined
                // by "&".
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }

            // getInputStream throws for HTTP error statuses (400 and above), so those responses
            // also end in "".
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            // readLine strips line breaks, so '\n' is added back after each line. The text always
            // ends with a newline, which JSON parsing ignores.
            while ((line = reader.readLine()) != null)
                text.append(line).append('\n');
            reader.close();
            connection.disconnect();
            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
