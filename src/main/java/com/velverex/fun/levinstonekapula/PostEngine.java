package com.velverex.fun.levinstonekapula;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's client for the game's server. Every call posts form fields to the address in the
 * string resource server_url, with the stored player ID as "id", and returns the reply's text.
 * A failure returns a text that contains "error", never null. Callers run these off the main thread.
 */
public class PostEngine {

    public static String GetGameStatus(Context c){
        return Post(c, "action", "status");
    }

    public static String SendLocation(Context c, String location){
        // location is "lat:lon"
        return Post(c, "action", "location", "loc", location);
    }

    public static String SendMissionDone(Context c, String missionID, String code){
        return Post(c, "action", "missiondone", "mission", missionID, "code", code);
    }

    public static String SendZerobiMsg(Context c, String missionID){
        return Post(c, "action", "zerobi", "mission", missionID);
    }

    public static String SendBrisonbiMsg(Context c, String status){
        // status is "on" or "off"
        return Post(c, "action", "brison", "status", status);
    }

    // fields are name, value, name, value...
    private static String Post(Context c, String... fields){
        try {
            // Only the values are URL-encoded; the field names go into the body as they are.
            StringBuilder body = new StringBuilder("id=" + URLEncoder.encode(MemoryEngine.getMyID(c), "UTF-8"));
            // Fields come in name/value pairs. An odd count throws past the end of the array, and
            // the catch below turns that into an error text.
            for (int i = 0; i < fields.length; i += 2) {
                body.append("&").append(fields[i]).append("=").append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }

            HttpURLConnection con = (HttpURLConnection) new URL(c.getString(R.string.server_url)).openConnection();
            // Each timeout is 10 s: one for connecting and one for each read. A slow reply that
            // keeps sending can take longer than that in total.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // The body of a reply that is not 200 is never read. The status code alone goes into
            // the error text.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error: HTTP " + con.getResponseCode();
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) reply.write(buffer, 0, n);
            in.close();
            // The reply is decoded as UTF-8 whatever content type the server declares.
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.e("POSTENGINE", "Server call failed", e);
            // Every failure, including a missing player ID or a bad URL, ends here as text
            // starting "error: ".
            return "error: " + e;
        }
    }
}
