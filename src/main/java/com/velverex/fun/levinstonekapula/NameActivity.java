/*
 * Resets the stored mission state on demand and reports the previous mission as done with an empty
 * code, then closes.
 */
package com.velverex.fun.levinstonekapula;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class NameActivity extends AppCompatActivity {

	String lastMissionID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);


		// Read before clickTyhjays empties the stored ID, so the report can still name the
		// mission.
		lastMissionID = MemoryEngine.getMissionID(NameActivity.this);
    }

	/**
	 * Clears the test flag, mission ID and test location synchronously, then starts the report.
	 */
	public void clickTyhjays(View v){

		MemoryEngine.setTESTGAME(NameActivity.this, false);
		//pistetään last mission id tyhjäks
		MemoryEngine.setMissionID(NameActivity.this, "");
		MemoryEngine.setTESTMISSIONLOCATION(NameActivity.this, "");

		new SendMissionDone()
				.execute("");
	}

	private class SendMissionDone extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Sends the ID captured in onCreate together with an empty code.
			return PostEngine.SendMissionDone(NameActivity.this, lastMissionID, "");
		}

		@Override
		protected void onProgressUpdate(String... text) { }

		@Override
		protected void onPostExecute(String result) {

			//kapooletaan aiempi misid
			MemoryEngine.setMissionID(NameActivity.this, "");

			result.contains("error");

			NameActivity.this.finish();
		}
	}
}
