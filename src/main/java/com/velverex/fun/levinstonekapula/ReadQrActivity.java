package com.velverex.fun.levinstonekapula;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans the team's QR code: "TESTGAME" starts the practice game, any other text is the player ID
 * that PostEngine sends. A cancelled scan changes nothing. MapsActivity refreshes the status when
 * this returns.
 */
public class ReadQrActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scan starts at once. This activity shows nothing itself and only waits for the
        // scanner's result.
        new IntentIntegrator(this).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is null when the request code is not the scanner's. A cancelled scan gives null
        // contents.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            if (result.getContents().equals("TESTGAME")) {
                MemoryEngine.setTESTGAME(ReadQrActivity.this, true);
            } else {
                MemoryEngine.setMyID(ReadQrActivity.this, result.getContents());
            }
        }
        // It finishes in every case, so the map comes back even after a cancelled or foreign
        // result.
        finish();
    }
}
