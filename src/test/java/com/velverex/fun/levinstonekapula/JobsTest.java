/*
 * Drives each game job end to end with real MapsActivity, MissionInfoActivity, NameActivity and
 * ReadQrActivity instances built by Robolectric, which reach the GameServer through PostEngine. A
 * test first shapes the server state, such as player trails and alerts. It then checks both sides:
 * the app's widgets, toasts and recorded map objects, and the server's players, alerts and brison
 * fields. Most assertions follow an idle() call, because a click's server call ends within the
 * click while its result waits on the main looper. startMaps returns only after the first status
 * poll has filled the header.
 */
package com.velverex.fun.levinstonekapula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test for each job in shared/JOBS.md, through the app's own classes as the app joins them. */
public class JobsTest extends GameTestBase {

    @Test
    public void start() throws Exception {
        // Both practice settings are stored before launch, so the assertions below can show that
        // starting MapsActivity clears them.
        MemoryEngine.setTESTGAME(app, true);
        MemoryEngine.setTESTMISSIONLOCATION(app, "63.1:22.7");
        MapsActivity maps = startMaps(null, false);

        // With no ID stored, MemoryEngine is expected to report "0".
        assertEquals("0", MemoryEngine.getMyID(app));
        assertFalse(MemoryEngine.isTESTGAME(app));
        assertEquals("", MemoryEngine.getTESTMISSIONLOCATION(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, maps.getRequestedOrientation());
        // Location was not granted, so the activity is expected to ask for fine location when it
        // starts.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);
        GoogleMap map = map(maps);
        // The camera and ground-overlay values are compared with a tolerance of 0 or 1e-9, so any
        // change to the app's start coordinates, zoom or overlay bounds breaks this test.
        assertEquals(17f, map.camera.zoom, 0);
        assertEquals(63.128898, map.camera.target.latitude, 1e-9);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        assertEquals(R.drawable.laksis_levinstone_2020_9, map.groundOverlays.get(0).image.resourceId);
        assertEquals(22.713079, map.groundOverlays.get(0).bounds.northeast.longitude, 1e-9);
        // The status came from the server at once: no mission for an unknown player.
        assertTrue(MemoryEngine.getGameJson(app).contains("homeLocation"));
        // For a player without a mission the header shows the return message, and the QR button
        // stays visible so that an ID can still be scanned.
        assertEquals("Palaa raketille!", text(maps, R.id.tvRange));
        assertEquals(View.VISIBLE, maps.findViewById(R.id.buttonLue).getVisibility());
    }

    @Test
    public void locationPermission() throws Exception {
        MapsActivity maps = startMaps("101", false);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Request code 101 is passed directly. A denial is expected to show the toast, keep
        // my-location off and register no location listener.
        maps.onRequestPermissionsResult(101, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sijaintia ei pysty näyttämään. Anna ohjelmalle oikeus paikkatietoon.", ShadowToast.getTextOfLatestToast());
        assertFalse(map(maps).myLocationEnabled);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // The permission dialog pauses the activity; it resumes once the answer is given.
        mapsController.pause();
        shadowOf(app).grantPermissions(fine);
        maps.onRequestPermissionsResult(101, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        mapsController.resume();
        assertTrue(map(maps).myLocationEnabled);
        assertTrue(map(maps).getUiSettings().myLocationButtonEnabled);
        // After the grant and resume, exactly one GPS listener is expected, and it is the activity
        // itself, so the resume must not register a second one.
        assertEquals(Collections.singletonList(maps), shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void gameStatus() throws Exception {
        // The trails are seeded before startMaps, so the first status poll already carries them.
        // Player 201's two points are expected to appear as one Zerobi line.
        server.players.get("201").trail.addAll(Arrays.asList("63.1270:22.7000", "63.1275:22.7010"));
        server.players.get("301").trail.add("63.1290:22.7100");
        server.players.get("101").trail.add("63.1280:22.7050");
        MapsActivity maps = startMaps("101", false);

        // Player 101 is expected to receive mission "5" from the scripted game data. It shows as a
        // yellow header while the QR button and the prison button are hidden.
        assertEquals("5", MemoryEngine.getMissionID(app));
        assertEquals("Kivikko", text(maps, R.id.tvRange));
        assertEquals(Color.YELLOW, background(maps.findViewById(R.id.tvRange)));
        assertEquals(View.GONE, maps.findViewById(R.id.buttonLue).getVisibility());
        assertEquals("KETTUSET", text(maps, R.id.tvTeamName));
        assertEquals(View.GONE, maps.findViewById(R.id.bKiinnijai).getVisibility());
        GoogleMap map = map(maps);
        // Exactly two markers are expected from these trails, titled Zerobi and Levikka, each with
        // its own snippet and icon.
        assertEquals(2, map.markers.size());
        assertEquals("ZEROBI-PAHIS", marker(map, "Zerobi").options.snippet);
        assertEquals(R.drawable.zerobi_1_28_3, marker(map, "Zerobi").options.icon.resourceId);
        assertEquals("LEVIKKA", marker(map, "Levikka").options.snippet);
        assertEquals(R.drawable.levikka_1_28_1, marker(map, "Levikka").options.icon.resourceId);
        assertEquals(1, lines(map, "Zerobi"));

        // The refresh button asks again.
        server.players.get("102").trail.add("63.1260:22.7040");
        maps.findViewById(R.id.bPaivita).performClick();
        idle();
        // The point added to player 102 after launch reaches the map only through this refresh, as
        // a marker titled Ilvekset.
        assertEquals("Joukkue", marker(map, "Ilvekset").options.snippet);
        assertEquals(R.drawable.levikka_3_28, marker(map, "Ilvekset").options.icon.resourceId);

        // Leaving the screen for good stops the polling.
        mapsController.pause().stop().destroy();
        // Destroying the activity is expected to shut down its scheduler. The field is read
        // directly from this package.
        assertTrue(maps.scheduler.isShutdown());
    }

    @Test
    public void locationTracking() throws Exception {
        MapsActivity maps = startMaps("101", true);
        // The first send waits for 30 s of uptime, as a phone has long had.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Of the three fixes, the server trail is expected to hold only the second, written
        // without trailing zeros as "63.129:22.701". The stored last location is the third fix.
        gps(63.1300, 22.7000, 10);
        gps(63.1290, 22.7010, 10);
        gps(63.1280, 22.7020, 10);

        GoogleMap map = map(maps);
        assertEquals(2, lines(map, "A"));
        assertEquals(63.1280, MemoryEngine.getLastLocation(app).getLatitude(), 1e-9);
        assertEquals(Collections.singletonList("63.129:22.701"), server.players.get("101").trail);
        TextView box = maps.findViewById(R.id.tvText);
        // At 63.1280, 22.7020 the box is expected in its near state: a green background and a
        // metre count followed by the near message. The map also gains one "C" line and a
        // mission-tagged Kivikko marker.
        assertEquals("near", box.getTag());
        assertEquals(Color.GREEN, background(box));
        assertTrue(box.getText().toString().endsWith(" m\nOlette lähellä! ETSI TEHTÄVÄPAIKKA."));
        assertEquals(1, lines(map, "C"));
        assertEquals("mission", marker(map, "Kivikko").getTag());
    }

    @Test
    public void openingTheMission() throws Exception {
        MapsActivity maps = startMaps("101", true);
        View box = maps.findViewById(R.id.tvText);
        server.players.get("201").trail.add("63.1270:22.7000");
        // Four taps with no GPS fix only toast and start nothing. The next tap opens NameActivity
        // instead, so the box keeps a tap count across clicks.
        for (int i = 0; i < 4; i++) box.performClick();
        idle();
        assertEquals("Olette liian kaukana! Menkää lähemmäs.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(maps).getNextStartedActivity());
        assertEquals(1, map(maps).markers.size());
        box.performClick();
        assertEquals(NameActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());

        // After two fixes close to the mission, one more tap opens MissionInfoActivity.
        gps(63.1300, 22.7000, 10);
        gps(63.1290, 22.7010, 10);
        box.performClick();
        assertEquals(MissionInfoActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completingMissions() throws Exception {
        startMaps("101", false);
        // Built with no intent, MissionInfoActivity shows mission Kivikko, which it takes from the
        // state left by startMaps.
        MissionInfoActivity mission = Robolectric.buildActivity(MissionInfoActivity.class).setup().get();
        assertEquals("Kivikko", mission.getTitle().toString());
        assertEquals("Etsikää kivikon kyltti. Koodi on kyltin takana.", text(mission, R.id.tvDesc));
        ((EditText) mission.findViewById(R.id.etNumber)).setText("4821");
        mission.findViewById(R.id.bValmis).performClick();
        idle();
        assertTrue(mission.isFinishing());
        assertTrue(server.players.get("101").done.contains("5"));
        assertTrue(server.alerts.isEmpty());

        // The next mission, "17", takes no code.
        startMaps("101", false);
        assertEquals("17", MemoryEngine.getMissionID(app));
        MissionInfoActivity seventeen = Robolectric.buildActivity(MissionInfoActivity.class).setup().get();
        // A mission without a code hides the code field and labels the button OK. isFinishing is
        // checked without idle(), so the activity has to finish within the click itself.
        assertEquals(View.GONE, seventeen.findViewById(R.id.etNumber).getVisibility());
        Button ok = seventeen.findViewById(R.id.bValmis);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertTrue(seventeen.isFinishing());
    }

    @Test
    public void wrongCodeRingsTheAlarmAndAlertsTheGameLeader() throws Exception {
        // A phone has an alarm sound and its ringer volume up.
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // The alarm URI gets media info with a 1000 ms duration, so the shadow player can prepare
        // it. The ring stream volume is set to 5.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        startMaps("101", false);
        MissionInfoActivity mission = Robolectric.buildActivity(MissionInfoActivity.class).setup().get();
        ((EditText) mission.findViewById(R.id.etNumber)).setText("1111");
        Button done = mission.findViewById(R.id.bValmis);
        done.performClick();
        idle();
        // A wrong code keeps the activity open, plays the alarm, relabels the button, turns the
        // description red and sends exactly one alert to the server.
        assertFalse(mission.isFinishing());
        assertTrue(mission.alarmRingtone.isPlaying());
        assertEquals("!! JUOSKAA KARKUUN!!", done.getText().toString());
        TextView desc = mission.findViewById(R.id.tvDesc);
        assertEquals(Color.RED, desc.getCurrentTextColor());
        assertTrue(desc.getText().toString().startsWith("KOODI MENI VÄÄRIN!"));
        assertEquals(1, server.alerts.size());
        // A second click on the same button stops the alarm and finishes the activity.
        done.performClick();
        assertFalse(mission.alarmRingtone.isPlaying());
        assertTrue(mission.isFinishing());

        // Player 900 sees the prison button, and the alert shows as a marker titled with the team
        // name, carrying the alert icon, a Kivikko snippet and latitude 63.128923.
        MapsActivity leader = startMaps("900", false);
        assertEquals(View.VISIBLE, leader.findViewById(R.id.bKiinnijai).getVisibility());
        Marker alert = marker(map(leader), "Kettuset");
        assertEquals(R.drawable.zerobi_alert02, alert.options.icon.resourceId);
        assertTrue(alert.options.snippet.startsWith("Kivikko "));
        assertEquals(63.128923, alert.options.position.latitude, 1e-9);
    }

    @Test
    public void helpScreenResets() throws Exception {
        MemoryEngine.setMyID(app, "101");
        MemoryEngine.setMissionID(app, "5");
        MemoryEngine.setTESTGAME(app, true);
        MemoryEngine.setTESTMISSIONLOCATION(app, "63.1:22.7");
        NameActivity help = Robolectric.buildActivity(NameActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        idle();
        // The reset clears practice mode, the stored mission and the practice location, and the
        // server records mission 5 as done.
        assertFalse(MemoryEngine.isTESTGAME(app));
        assertEquals("", MemoryEngine.getMissionID(app));
        assertEquals("", MemoryEngine.getTESTMISSIONLOCATION(app));
        assertTrue(server.players.get("101").done.contains("5"));
        assertTrue(help.isFinishing());
    }

    @Test
    public void prisonToggle() throws Exception {
        MapsActivity leader = startMaps("900", false);
        Button prison = leader.findViewById(R.id.bKiinnijai);
        server.players.get("201").trail.add("63.1270:22.7000");
        // Each click flips the prison state, stores it locally, sends "on" and then "off" to the
        // server, and relabels the button. While it is on, player 201's seeded point shows as the
        // only marker.
        prison.performClick();
        idle();
        assertEquals("Vankilassa joukkue", prison.getText().toString());
        assertTrue(MemoryEngine.isBRISON(app));
        assertEquals("on", server.brison);
        assertEquals(1, map(leader).markers.size());
        prison.performClick();
        idle();
        assertEquals("Vankila tyhjä", prison.getText().toString());
        assertFalse(MemoryEngine.isBRISON(app));
        assertEquals("off", server.brison);
    }

    @Test
    public void readingTheQrCode() throws Exception {
        MapsActivity maps = startMaps(null, false);
        // The team name and the mission appear straight after the scan with no refresh click, so
        // returning to the map has to bring a new status poll.
        ReadQrActivity qr = scan(maps, "101");
        assertTrue(qr.isFinishing());
        assertEquals("101", MemoryEngine.getMyID(app));
        assertEquals("KETTUSET", text(maps, R.id.tvTeamName));
        assertEquals("Kivikko", text(maps, R.id.tvRange));
    }

    @Test
    public void practiceGame() throws Exception {
        MapsActivity maps = startMaps(null, true);
        // Scanning TESTGAME turns practice mode on. The game JSON is saved here so that the later
        // refresh can be shown to leave it untouched.
        scan(maps, "TESTGAME");
        assertTrue(MemoryEngine.isTESTGAME(app));
        String json = MemoryEngine.getGameJson(app);
        gps(63.1300, 22.7000, 10);
        gps(63.1290, 22.7010, 10);
        // Once fixes arrive, a practice mission location is stored within 301 m of the last fix. A
        // further fix does not move it.
        gps(63.1280, 22.7020, 10);
        String placed = MemoryEngine.getTESTMISSIONLOCATION(app);
        String[] latLon = placed.split(":");
        Location mission = new Location("");
        mission.setLatitude(Double.parseDouble(latLon[0]));
        mission.setLongitude(Double.parseDouble(latLon[1]));
        assertTrue(mission.distanceTo(MemoryEngine.getLastLocation(app)) <= 301);
        gps(63.1270, 22.7030, 10);
        assertEquals(placed, MemoryEngine.getTESTMISSIONLOCATION(app));

        // In practice mode a refresh shows the practice mission name, while the stored game JSON
        // stays equal to the copy taken earlier.
        maps.findViewById(R.id.bPaivita).performClick();
        idle();
        assertEquals("Testitehtävä 1", text(maps, R.id.tvRange));
        assertEquals(json, MemoryEngine.getGameJson(app));

        maps.findViewById(R.id.tvText).performClick();
        Intent open = shadowOf(maps).getNextStartedActivity();
        MissionInfoActivity info = Robolectric.buildActivity(MissionInfoActivity.class, open).setup().get();
        String desc = text(info, R.id.tvDesc);
        ((EditText) info.findViewById(R.id.etNumber)).setText(desc.substring(desc.length() - 4));
        info.findViewById(R.id.bValmis).performClick();
        idle();
        assertTrue(info.isFinishing());
        assertTrue(server.alerts.isEmpty());
    }
}
