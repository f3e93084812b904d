/*
 * Derives mission data from the game JSON stored by MemoryEngine, or from built-in values when the
 * test-game flag is set. Each getter reparses the JSON and, on JSONException, falls back to "" or
 * a fixed default point, so an empty or malformed game still yields a value. Coordinates in the
 * JSON are "lat:lon" strings. In test mode the mission point is drawn once within 300 m of the
 * last stored location and saved, so later calls return the same point. It also picks random
 * points and fixes the screen to portrait.
 */
package com.velverex.fun.levinstonekapula;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Build;
import android.view.Surface;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class OdderEngine {

    /**
     * Reads "homeLocation" as "lat:lon"; if the JSON or key is missing, the caught JSONException
     * leaves the default point. A value that is not two numbers throws NumberFormatException or
     * ArrayIndexOutOfBoundsException, which are not caught.
     */
    public static Location getBaseLocation(Context c){
        String json = MemoryEngine.getGameJson(c);
        JSONObject j = null;
        double dLatt = 63.128923;
        double dLong = 22.706602;
        try {
            j = new JSONObject(json);
            String homeloc = j.getString("homeLocation");

            String[] a = homeloc.split(":");
            dLatt = Double.parseDouble(a[0]);
            dLong = Double.parseDouble(a[1]);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Location baseLoc = new Location("dummyprovider");
        baseLoc.setLatitude(dLatt);
        baseLoc.setLongitude(dLong);

        return baseLoc;
    }

    /**
     * Test mode returns a fixed name; otherwise it returns "missionName" inside "mission", or ""
     * when either is absent.
     */
    public static String getMissionName(Context c){
        if(MemoryEngine.isTESTGAME(c))
            return "Testitehtävä 1";

        String json = MemoryEngine.getGameJson(c);
        JSONObject j = null;
        String missionName = "";
        try {
            j = new JSONObject(json);
            JSONObject jMission = j.getJSONObject("mission");
            if(jMission!=null){
                missionName = jMission.getString("missionName");
                if(missionName!=null)
                    return missionName;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same lookup as getMissionName, for "missionDesc"; the test text shows the code that
     * getMissionCode returns in test mode.
     */
    public static String getMissionDesc(Context c){
        if(MemoryEngine.isTESTGAME(c))
            return "Testitehtävä 1\r\nHienoa löysit tänne! Näin se suunnistus on mukavaa. KOODI: 0000";


        String json = MemoryEngine.getGameJson(c);
        JSONObject j = null;
        String missionDesc = "";
        try {
            j = new JSONObject(json);
            JSONObject jMission = j.getJSONObject("mission");
            if(jMission!=null){
                missionDesc = jMission.getString("missionDesc");
                if(missionDesc!=null)
                    return missionDesc;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Test mode returns the saved test point, or draws and saves one; otherwise "missionLocation"
     * is parsed from the JSON, with the same default point as getBaseLocation.
     */
    public static Location getMissionLocation(Context c){

        if(MemoryEngine.isTESTGAME(c)){
            //arvotaan lokaatio jos siihen ei oo vielä tallattu
            //300m kehältä setlastkordeista
            double dLatt = 63.128923;
            double dLong = 22.706602;

            //Mutta joku on jo arvonu ihte testilokaation
            String tesLoc = MemoryEngine.getTESTMISSIONLOCATION(c);
            //Jos ei oo ihte testlokaatiota
            if(tesLoc.equals("")){
                //ni tehään sellanen
                Location last = MemoryEngine.getLastLocation(c);
                // With nothing stored getLastLocation returns null: the default point is kept
                // and the location is drawn on a later call.
                if(last!=null) {
                    // The point lies at most about 300 m from the last location, and it is saved
                    // as "lat:lon", the form the else branch parses on later calls.
                    LatLng tesloc = getRandomLocation(
                            new LatLng(last.getLatitude(), last.getLongitude()),
                            300);

                    dLatt = tesloc.latitude;
                    dLong = tesloc.longitude;

                    //ja talletetaan uusi!
                    MemoryEngine.setTESTMISSIONLOCATION(c, dLatt + ":" + dLong);
                }
            } else {
                String[] a = tesLoc.split(":");
                dLatt = Double.parseDouble(a[0]);
                dLong = Double.parseDouble(a[1]);
            }

            Location missionLoc = new Location("dummyprovider");
            missionLoc.setLatitude(dLatt);
            missionLoc.setLongitude(dLong);

            return missionLoc;
        }



        String json = MemoryEngine.getGameJson(c);
        JSONObject j = null;
        String missionLocation = "";
        double dLatt = 63.128923;
        double dLong = 22.706602;
        try {
            j = new JSONObject(json);
            JSONObject jMission = j.getJSONObject("mission");
            if(jMission!=null){
                missionLocation = jMission.getString("missionLocation");
                if(missionLocation!=null) {
                    String[] a = missionLocation.split(":");
                    dLatt = Double.parseDouble(a[0]);
                    dLong = Double.parseDouble(a[1]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Location missionLoc = new Location("dummyprovider");
        missionLoc.setLatitude(dLatt);
        missionLoc.setLongitude(dLong);

        return missionLoc;
    }

    /**
     * MissionInfoActivity compares the entered code with this value; "0000" in test mode matches
     * the code shown by getMissionDesc.
     */
    public static String getMissionCode(Context c){
        if(MemoryEngine.isTESTGAME(c))
            return "0000";

        String json = MemoryEngine.getGameJson(c);
        JSONObject j = null;
        String missionCode = "";
        try {
            j = new JSONObject(json);
            JSONObject jMission = j.getJSONObject("mission");
            if(jMission!=null){
                missionCode = jMission.getString("missionCompleteCode");
                if(missionCode!=null)
                    return missionCode;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }



    //Arpoo neljä pistettä säteen sisältä ja palauttaa lähimmän
    public static LatLng getRandomLocation(LatLng clocation, int radius) {
        // Draws four points evenly inside a disk of radius metres around clocation and returns the
        // one nearest to it, which pulls the result toward the centre. With radius 300 the disk
        // spans 300/111000 ≈ 0.0027 degrees of latitude.
        List<LatLng> randomPoints = new ArrayList<>();
        List<Float> distances = new ArrayList<>();
        Location loc1 = new Location("");
        loc1.setLatitude(clocation.latitude);
        loc1.setLongitude(clocation.longitude);

        for (int i = 0; i < 4; i++) {
            double x0 = clocation.latitude;
            double y0 = clocation.longitude;

            Random random = new Random();

            // Convert radius from meters to degrees
            double radiusInDegrees = radius / 111000f;

            double u = random.nextDouble();
            double v = random.nextDouble();
            // Taking the square root of u spreads points evenly over the disk's area; with
            // radiusInDegrees * u instead, most points would crowd near the centre. For u = 0.25
            // the point lies at half the radius.
            double w = radiusInDegrees * Math.sqrt(u);
            double t = 2 * Math.PI * v;
            double x = w * Math.cos(t);
            double y = w * Math.sin(t);

            // Adjust the longitude offset for the shrinking of the east-west distances
            double new_y = y / Math.cos(Math.toRadians(x0));

            // At latitude 63.13 the cosine is about 0.452, so an east-west offset of 0.001 degrees
            // becomes about 0.0022 degrees of longitude.
            double foundLatitude = x + x0;
            double foundLongitude = new_y + y0;
            LatLng randomLatLng = new LatLng(foundLatitude, foundLongitude);
            randomPoints.add(randomLatLng);
            Location l1 = new Location("");
            l1.setLatitude(randomLatLng.latitude);
            l1.setLongitude(randomLatLng.longitude);
            distances.add(l1.distanceTo(loc1));
        }
        // indexOf finds the first smallest distance, so on a tie the earlier point wins.
        return randomPoints.get(distances.indexOf(Collections.min(distances)));
    }





    /**
     * Locks the activity to a portrait mode chosen from the current rotation: at 90 or 180 degrees
     * reverse portrait, otherwise normal portrait. Before FROYO only normal portrait is set.
     */
    static public void LockScreenRotationPortrait(Activity a)
    {

        //screen orientation :
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            //for android 2.2 below
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {

            int rotation = a.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
