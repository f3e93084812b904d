/*
 * Keeps the game's shared state as static getters and setters over the SharedPreferences file
 * "kapula", and reads a list of named positions from an app-private text file. Missing string keys
 * read back as "" and missing flags as false, so callers test for empty strings rather than null.
 * Each setter uses commit, which writes before returning, so another screen or task can read a
 * value right after it is set. The last location is stored as one "latitude:longitude" string that
 * getLastLocation splits apart again.
 */
package com.velverex.fun.levinstonekapula;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MemoryEngine {

    /**
     * Rebuilds a Location from the stored "lat:lon" text, e.g. "63.12:22.70" gives latitude 63.12
     * and longitude 22.70. A stored value without a colon or with a non-numeric part throws here,
     * as nothing catches the parse.
     */
    public static Location getLastLocation(Context c){
        String loca = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getString("var_desloc", "");
        if(!loca.equals("")) {
            String[] a = loca.split(":");
            double dLatt = Double.parseDouble(a[0]);
            double dLong = Double.parseDouble(a[1]);
            Location lastLocation = new Location("dummyprovider");
            lastLocation.setLatitude(dLatt);
            lastLocation.setLongitude(dLong);
            return lastLocation;
        }

        // With nothing stored, this returns null.
        return null;
    }
    /**
     * Writes the location in the same "lat:lon" form that getLastLocation parses; a null location
     * throws before anything is stored.
     */
    public static void setLastLocation(Context c, Location location){
        String structure = location.getLatitude()+ ":" + location.getLongitude();
        structure = structure.replace(",", "."); //varmuuden vuoksi. Tässä voi olla pilkku piste jos numerot on desimaalisena lukuna.
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putString("var_desloc", structure);
        prefsEditor.commit();
    }


    public static String getLastLocationName(Context c){
        return c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getString("var_deslocname", "");
    }

    public static void setLastLocationName(Context c, String n){
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putString("var_deslocname", n);
        prefsEditor.commit();
    }

    public static String getMyID(Context c){
        return c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getString("var_myid", "");
    }

    public static void setMyID(Context c, String id){
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putString("var_myid", id);
        prefsEditor.commit();
    }

    /**
     * Returns the raw game JSON; OdderEngine parses it on every call, and an empty value there
     * ends in a caught JSONException and fallback values.
     */
    public static String getGameJson(Context c){
        return c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getString("var_gamejson", "");
    }

    public static void setGameJson(Context c, String json){
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putString("var_gamejson", json);
        prefsEditor.commit();
    }

    /**
     * The active mission ID; "" means no mission is running, and MissionInfoActivity and
     * NameActivity write "" to clear it.
     */
    public static String getMissionID(Context c){
        return c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getString("var_missid", "");
    }

    public static void setMissionID(Context c, String id){
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putString("var_missid", id);
        prefsEditor.commit();
    }

    /**
     * Test-game flag; when true, OdderEngine returns built-in mission text and code and a drawn
     * location instead of reading the game JSON.
     */
    public static Boolean isTESTGAME(Context c){
        return c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getBoolean("var_istestgame", false);
    }

    public static void setTESTGAME(Context c, Boolean isTestGame){
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putBoolean("var_istestgame", isTestGame);
        prefsEditor.commit();
    }

    /**
     * Holds the test mission point as "lat:lon" once OdderEngine has drawn it, or "" until then.
     */
    public static String getTESTMISSIONLOCATION(Context c){
        return c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getString("var_testestwetsmissid", "");
    }

    public static void setTESTMISSIONLOCATION(Context c, String location){
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putString("var_testestwetsmissid", location);
        prefsEditor.commit();
    }

    public static Boolean isBRISON(Context c){
        return c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS).getBoolean("var_isbrison", false);
    }

    public static void setBRISON(Context c, Boolean isBrison){
        SharedPreferences se = c.getSharedPreferences("kapula", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = se.edit();
        prefsEditor.putBoolean("var_isbrison", isBrison);
        prefsEditor.commit();
    }

    /**
     * Name of the file read by ReadNameMemoryFile; it is opened through getFileStreamPath and
     * openFileInput, so it lives in the app's private files directory.
     */
    public static final String subFilename = "background_posnamelist.txt";

    //Lukee levikkien viimeisimmät paikka+tunnisteet muistista
    public static ArrayList<Posityyhtynen> ReadNameMemoryFile(Context c){

        // Returned in every case below, possibly empty: a missing file, a failed open or a read
        // error all yield only the entries collected so far.
        ArrayList<Posityyhtynen> poslis = new ArrayList<>();

        File file = c.getFileStreamPath(subFilename);
        if(file == null || !file.exists()) {
            Log.i("READMF", "No file.");
        } else  {
            FileInputStream inputStream = null;
            try {
                inputStream = c.openFileInput(subFilename);
            } catch (FileNotFoundException e) {
            }

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";

                try {
                    // Each line is expected as "name:lat,lon", e.g. "A1:63.12,22.70" gives name
                    // "A1", latitude 63.12 and longitude 22.70.
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        if(receiveString == "") continue;
                        // This inner catch skips only the bad line, such as one with a missing
                        // longitude, and reading goes on with the next line.
                        try{
                            Log.i("READMF", receiveString + "");
                            String[] ostpar = receiveString.split(":");
                            // Lines without a colon are dropped; with more than one colon, the
                            // text from the second colon on is ignored.
                            if(ostpar.length > 1) {
                                String name = ostpar[0];//avain
                                String locati = ostpar[1];//paikka
                                String[] latlo = locati.split(",");//korkea,pituus
                                double dLatt = Double.parseDouble(latlo[0].trim().replace(",", "."));
                                double dLong = Double.parseDouble(latlo[1].trim().replace(",", "."));

                                Posityyhtynen pos = new Posityyhtynen();
                                pos.name = name;
                                pos.posLatt = dLatt;
                                pos.posLong = dLong ;

                                poslis.add(pos);
                            }
                        }catch (Exception e){ e.printStackTrace();  }
                    }

                }
                catch (Exception e) {
                    // An I/O failure stops reading but keeps the positions already added.
                    e.printStackTrace();
                }
                finally {
                    // Closing the BufferedReader also closes the underlying file stream.
                    try { bufferedReader.close(); } catch (Exception e) { }
                }
            }
        }

        return poslis;
    }
}
