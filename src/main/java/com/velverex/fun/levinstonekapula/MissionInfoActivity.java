/*
 * Shows the current mission's name and description and takes a four-character completion code. On
 * submit it hides the input, reports completion through PostEngine on a background task, clears
 * the stored mission ID, then compares the entered code with OdderEngine's expected code. A match
 * closes the screen; a mismatch sends a second report, plays the default alarm sound and turns the
 * screen into a warning whose button only closes it. Mission "17" skips the code and shows just an
 * OK button.
 */
package com.velverex.fun.levinstonekapula;

import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MissionInfoActivity extends AppCompatActivity {

    /**
     * The code typed by the user; SendMissionDone reads it in the background and compares it again
     * in its onPostExecute.
     */
    String annettuKoodi = "";

    Button bValmis = null;
    Ringtone alarmRingtone = null;
    /**
     * Copied in onCreate because SendMissionDone clears the stored mission ID before SendZerobiMsg
     * runs; SendZerobiMsg reads this copy instead.
     */
    String currentMissionID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_info);

        setTitle(OdderEngine.getMissionName(MissionInfoActivity.this));
        ((TextView)findViewById(R.id.tvDesc)).setText(OdderEngine.getMissionDesc(MissionInfoActivity.this));

        annettuKoodi = "";
        bValmis = findViewById(R.id.bValmis);
        bValmis.setVisibility(View.VISIBLE);

        //lukitaan missionID tässä välissä
        currentMissionID = MemoryEngine.getMissionID(MissionInfoActivity.this);

        if(currentMissionID.equals("17")){
            //Ei käytetä koodia
            findViewById(R.id.etNumber).setVisibility(View.GONE);
            findViewById(R.id.textView).setVisibility(View.GONE);

            //painike "Menevän" tekstiksi
            bValmis.setText("OK");
        }
    }

    /**
     * Acts in one of two ways, chosen by whether the code field is hidden: hidden means close
     * (mission 17 or the warning view), visible means submit the code.
     */
    public void clickDone(View v){
        EditText et = findViewById(R.id.etNumber);

        //Jos koodikenttä on piilotettu, suljetaan näkymä
        if(et.getVisibility() == View.GONE){

            if(alarmRingtone!=null) {
                //suljetaan ni ringtone
                try {
                    alarmRingtone.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            finish();
            return;
        } else {
            //Jos koodikenttä on näkyvissä, tarkoittaa sitä että ollaan merkkaamassa levikkiä merkatuksi
            annettuKoodi = et.getText()+"";

            //Koodin datavalidiakoot
            bValmis.setVisibility(View.GONE);
            et.setVisibility(View.GONE);
            // The button and field are hidden first and shown again only if validation fails, so a
            // valid code cannot be sent twice while the task runs.
            if (annettuKoodi.equals("")) {
                Toast.makeText(MissionInfoActivity.this, "ANNA KOODI ENNEN KUIN MERKITSET VALMIIKSI!", Toast.LENGTH_LONG).show();
                bValmis.setVisibility(View.VISIBLE);
                et.setVisibility(View.VISIBLE);
            } else {
                // Only the length is checked here; "12345" is rejected, "1234" passes, and whether
                // it is right is decided after the send.
                if (annettuKoodi.length() != 4) {
                    Toast.makeText(MissionInfoActivity.this, "KOODISSA PITÄÄ OLLA 4 NUMEROA!", Toast.LENGTH_LONG).show();
                    bValmis.setVisibility(View.VISIBLE);
                    et.setVisibility(View.VISIBLE);
                } else {

                    // Completion is reported for any four-character code, right or wrong.
                    new SendMissionDone()
                            .execute("");

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the alarm so it does not keep sounding after the screen is left.
        if(alarmRingtone!=null){
            //suljetaan ni ringtone
            try {
                alarmRingtone.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onBackPressed();
    }

    private class SendMissionDone extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The mission ID is read from preferences here, before onPostExecute clears it.
            return PostEngine.SendMissionDone(MissionInfoActivity.this, MemoryEngine.getMissionID(MissionInfoActivity.this) , annettuKoodi);
        }

        @Override
        protected void onProgressUpdate(String... text) { }

        @Override
        protected void onPostExecute(String result) {

            // Cleared whether or not the code matches, so the mission is no longer active after
            // any submit.
            MemoryEngine.setMissionID(MissionInfoActivity.this, "");

            //Koodin validisuus
            String reikakoodi = OdderEngine.getMissionCode(MissionInfoActivity.this);

            Log.i("KOODI", "Oikeakoodi: " + reikakoodi);

            // When no game JSON is stored, getMissionCode returns "", so every four-character code
            // counts as wrong.
            if(!annettuKoodi.equals(reikakoodi)){
                //Koodit on eri, soita!!!
                Log.i("SOITA", "Koodi on väärä!!!");

                new SendZerobiMsg()
                        .execute("");

                //Koodi on väärä!!!! SOITA!!!!
                try {
                    // The alarm ringtone is kept in alarmRingtone so the button and back key can stop
                    // it. The code field stays hidden, so the next clickDone only closes the view.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    alarmRingtone.play();

                    bValmis.setVisibility(View.VISIBLE);
                    bValmis.setText("!! JUOSKAA KARKUUN!!");
                    findViewById(R.id.textView).setVisibility(View.GONE);
                    TextView teksti = findViewById(R.id.tvDesc);
                    teksti.setTextColor(Color.RED);
                    teksti.setText("KOODI MENI VÄÄRIN! LEVIKAT TIETÄVÄT SIJAINTINNE! MENKÄÄ HETI TAKAISIN RAKETILLE.");

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Error occurred while playing audio.
                }
            } else {
                finish();
            }
        }
    }

    private class SendZerobiMsg extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Uses the ID copied in onCreate, since the stored one is already empty by now.
            return PostEngine.SendZerobiMsg(MissionInfoActivity.this, currentMissionID);
        }

        @Override
        protected void onProgressUpdate(String... text) { }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
