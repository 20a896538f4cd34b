/*
 * Sends form-encoded POST requests and collects the reply for callers in this package.
 * postAndReadHeader encodes the parameter map with buildQuery and writes it as the request body.
 * It reads the reply body into the caller's buffer on HTTP 200 and can swap a header name for that
 * header's value. post is the same call without a header. Both are static and synchronized on the
 * class, so only one request runs at a time.
 */
package app.remote;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

abstract class HttpPoster {

    /**
     * Joins entries as key=value pairs separated by &, with each part URL-encoded in UTF-8, in the
     * map's iteration order. For example, {a=1, b=x y} gives a=1&b=x+y. A null map gives an empty
     * body.
     */
    private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null)
            return "";
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        Log.d("HttpPost", "HTTP Request parameters = " + result.toString());
        return result.toString();
    }

    static synchronized int post(String url, Map<String, String> params, StringBuffer sb) {
        return postAndReadHeader(url, params, sb, null);
    }

    /**
     * Returns the HTTP status, or 0 if anything throws before the response code is read; on
     * failure the exception message is appended to sb. sb is only appended to, never cleared.
     * headerHint works both ways: on entry it holds a header name, and afterwards it holds that
     * header's value. When the header is absent it holds the text null, and it is emptied on
     * failure.
     */
    static synchronized int postAndReadHeader(String url, Map<String, String> params, StringBuffer sb, StringBuilder headerHint) {
        Log.d("HttpPost", "HTTP Request URL = " + url);
        int code = 0;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQuery(params));
            writer.flush();
            writer.close();
            os.close();

            code = conn.getResponseCode();
            Log.d("HttpPost", "Http Response Code = " + code);

            // Only a 200 body is read; for any other code, sb keeps whatever it held before.
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                reader.close();
            }
            Log.d("HttpPost", "Http Response = " + sb.toString());

            if (headerHint != null) {
                String header = conn.getHeaderField(headerHint.toString());
                Log.d("HttpPost", "Http Header (" + headerHint + ") = " + header);
                headerHint.setLength(0);
                headerHint.append(header);
            }
            conn.disconnect();
        } catch (Exception ex) {
            if (headerHint != null)
                headerHint.setLength(0);
            sb.append(ex.getMessage());
            ex.printStackTrace();
        }
        return code;
    }
}
