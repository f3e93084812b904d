/*
 * Pins down the rules under the jobs, mostly by calling MapsActivity, MissionInfoActivity,
 * OdderEngine and MemoryEngine directly instead of through simulated GPS or clicks.
 * onLocationChanged gets fixes that carry no timestamps, to check accuracy filtering and trail
 * length. The OdderEngine tests store JSON or a last location and read the derived locations back.
 * Checks against a 300 m radius allow 301 m, leaving 1 m of slack for rounding.
 */
package com.velverex.fun.levinstonekapula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on. */
public class RulesTest extends GameTestBase {

    @Test
    public void accuracyFilterTestsTheIncomingFixAndTheTrailKeeps25Segments() throws Exception {
        MapsActivity maps = startMaps("101", true);
        // Two fixes with accuracy 80 and then one with accuracy 10 leave a single trail entry, and
        // only the third fix is stored as the last location.
        maps.onLocationChanged(fix(63.1300, 22.7000, 80));
        maps.onLocationChanged(fix(63.1290, 22.7010, 80));
        maps.onLocationChanged(fix(63.1280, 22.7020, 10));
        assertEquals(1, maps.trailList.size());
        assertEquals(63.1280, MemoryEngine.getLastLocation(app).getLatitude(), 1e-9);

        // Thirty more fixes, 0.0001° of latitude apart (about 11 m each), would give more than 25
        // entries. Both the list and the "A" lines are expected to stop at 25.
        for (int i = 0; i < 30; i++) maps.onLocationChanged(fix(63.1280 - i * 0.0001, 22.7020, 10));
        assertEquals(25, maps.trailList.size());
        assertEquals(25, lines(map(maps), "A"));
    }

    @Test
    public void refreshRedrawsEachPlayerAloneAndClearsAlerts() throws Exception {
        // Three-point trails for 201 and 301, plus one alert, give four markers once the two fixes
        // are in.
        server.players.get("201").trail.addAll(Arrays.asList("63.1270:22.7000", "63.1271:22.7001", "63.1272:22.7002"));
        server.players.get("301").trail.addAll(Arrays.asList("63.1290:22.7100", "63.1291:22.7101", "63.1292:22.7102"));
        server.alerts.add("{\"PlayerID\":\"101\",\"PlayerName\":\"Kettuset\",\"MissionName\":\"Kivikko\",\"PlayerPosition\":\"63.1:22.7\",\"LastUpdate\":\"12:00\"}");
        MapsActivity leader = startMaps("900", true);
        leader.onLocationChanged(fix(63.1300, 22.7000, 10));
        leader.onLocationChanged(fix(63.1290, 22.7010, 10));
        GoogleMap map = map(leader);
        assertEquals(4, map.markers.size());
        // Alerts are cleared before each of two refreshes. Each three-point trail must still come
        // out as two lines, playerTrailList holds four, and the alert marker is gone, so a refresh
        // replaces lines rather than adding to them.
        for (int refresh = 0; refresh < 2; refresh++) {
            server.alerts.clear();
            leader.findViewById(R.id.bPaivita).performClick();
            idle();
        }
        assertEquals(2, lines(map, "Zerobi"));
        assertEquals(2, lines(map, "Levikka"));
        assertEquals(4, leader.playerTrailList.size());
        assertEquals(3, map.markers.size());
        assertEquals("mission", marker(map, "Kivikko").getTag());
    }

    @Test
    public void distanceBoxSwitchesBetweenBaseFarAndNear() throws Exception {
        // With no player ID, the box shows a bare metre count tagged "far", and the map draws one
        // "B" line.
        MapsActivity maps = startMaps(null, true);
        TextView box = maps.findViewById(R.id.tvText);
        gps(63.1300, 22.7000, 10);
        gps(63.1290, 22.7010, 10);
        assertEquals("far", box.getTag());
        assertTrue(box.getText().toString().matches("\\d+ m"));
        assertEquals(1, lines(map(maps), "B"));

        // After scanning 101, a fix at 63.1500 is expected to be far, with a white background, the
        // move-closer text and no B line. A fix 0.011° further south, about 1.2 km, switches the
        // box to near.
        scan(maps, "101");
        gps(63.1500, 22.7010, 10);
        assertEquals("far", box.getTag());
        assertEquals(Color.WHITE, background(box));
        assertTrue(box.getText().toString().endsWith(" m\nSiirry lähemmäksi."));
        assertEquals(0, lines(map(maps), "B"));
        gps(63.1390, 22.7010, 10);
        assertEquals("near", box.getTag());
    }

    @Test
    public void codeMustBeGivenAndFourLong() throws Exception {
        startMaps("101", false);
        MissionInfoActivity mission = Robolectric.buildActivity(MissionInfoActivity.class).setup().get();
        EditText code = mission.findViewById(R.id.etNumber);
        // An empty code and a three-digit code each show their own toast and keep the field and
        // button on screen. Neither one finishes the activity or reaches the server.
        for (String given : new String[]{"", "123"}) {
            code.setText(given);
            mission.findViewById(R.id.bValmis).performClick();
            idle();
            assertEquals(given.isEmpty() ? "ANNA KOODI ENNEN KUIN MERKITSET VALMIIKSI!" : "KOODISSA PITÄÄ OLLA 4 NUMEROA!", ShadowToast.getTextOfLatestToast());
            assertTrue(code.isShown());
            assertTrue(mission.findViewById(R.id.bValmis).isShown());
        }
        assertFalse(mission.isFinishing());
        assertTrue(server.players.get("101").done.isEmpty());
    }

    @Test
    public void gameJsonFallbacks() {
        // An empty string, unparsable JSON and JSON holding only homeLocation all give empty
        // mission fields and mission latitude 63.128923. Only the last one moves the base
        // latitude, to 63.2.
        for (String json : new String[]{"", "{broken", "{\"homeLocation\":\"63.2:22.8\"}"}) {
            MemoryEngine.setGameJson(app, json);
            assertEquals("", OdderEngine.getMissionName(app));
            assertEquals("", OdderEngine.getMissionDesc(app));
            assertEquals("", OdderEngine.getMissionCode(app));
            assertEquals(63.128923, OdderEngine.getMissionLocation(app).getLatitude(), 1e-9);
            assertEquals(json.contains("63.2") ? 63.2 : 63.128923, OdderEngine.getBaseLocation(app).getLatitude(), 1e-9);
        }
    }

    @Test
    public void practiceMissionWaitsForAStoredLocationAndStays() {
        // In practice mode with no last location, the mission stays at latitude 63.128923 and
        // nothing is stored. Once a last location exists, a point within 301 m is placed, and a
        // later location does not move it.
        MemoryEngine.setTESTGAME(app, true);
        assertEquals(63.128923, OdderEngine.getMissionLocation(app).getLatitude(), 1e-9);
        assertEquals("", MemoryEngine.getTESTMISSIONLOCATION(app));

        MemoryEngine.setLastLocation(app, fix(60.0, 25.0, 10));
        Location placed = OdderEngine.getMissionLocation(app);
        assertTrue(placed.distanceTo(fix(60.0, 25.0, 10)) <= 301);
        MemoryEngine.setLastLocation(app, fix(61.0, 25.0, 10));
        assertEquals(placed.getLatitude(), OdderEngine.getMissionLocation(app).getLatitude(), 0);
    }

    @Test
    public void randomLocationStaysWithinItsRadius() {
        Location centre = fix(63.13, 22.70, 0);
        // Each of 200 draws with a 300 m radius around 63.13, 22.70 must land within 301 m of the
        // centre.
        for (int i = 0; i < 200; i++) {
            LatLng drawn = OdderEngine.getRandomLocation(new LatLng(63.13, 22.70), 300);
            assertTrue(fix(drawn.latitude, drawn.longitude, 0).distanceTo(centre) <= 301);
        }
    }

    @Test
    public void nameFileKeepsGoodLinesAndSkipsBadOnes() throws Exception {
        try (FileOutputStream out = app.openFileOutput(MemoryEngine.subFilename, Context.MODE_PRIVATE)) {
            // Of the six lines, only A1 and the padded C3 line with an extra field are parsed. The
            // blank line, the line with no colon, the non-numeric line and the line missing its
            // longitude are all skipped.
            out.write("A1:63.12,22.70\n\nbroken\nB2:x,y\nC3: 63.5 , 22.1 :extra\nD4:63.1\n".getBytes("UTF-8"));
        }
        ArrayList<Posityyhtynen> names = MemoryEngine.ReadNameMemoryFile(app);
        assertEquals(2, names.size());
        assertEquals("A1", names.get(0).name);
        assertEquals(22.70, names.get(0).posLong, 1e-9);
        assertEquals(63.5, names.get(1).posLatt, 1e-9);
    }

    @Test
    public void cancelledScanChangesNothingAndTestgameStartsPractice() throws Exception {
        // A cancelled scan keeps ID 102 and leaves practice mode off. Scanning TESTGAME then turns
        // practice mode on without replacing the ID.
        MapsActivity maps = startMaps("102", false);
        scan(maps, null);
        assertEquals("102", MemoryEngine.getMyID(app));
        assertFalse(MemoryEngine.isTESTGAME(app));
        scan(maps, "TESTGAME");
        assertEquals("102", MemoryEngine.getMyID(app));
        assertTrue(MemoryEngine.isTESTGAME(app));
    }
}
