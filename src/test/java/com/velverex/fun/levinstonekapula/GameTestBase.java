package com.velverex.fun.levinstonekapula;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import com.google.zxing.client.android.Intents;

import gameserver.GameServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the game-server stand-in at the setting's port, and drives the app the way Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    Application app;
    GameServer server;
    ActivityController<MapsActivity> mapsController;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port is the one in server_url, so the app's calls land here.
        server = GameServer.start(Uri.parse(app.getString(R.string.server_url)).getPort(), Paths.get("stubs/server/game.txt"));
        // AsyncTasks started on the main thread run their background part at once, so a click's
        // server call is over when the click returns; its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Stopping after every test lets the next test start its server on the same port.
        server.stop();
    }

    /** Runs the main looper until the condition holds, waiting for other threads for at most 10 s. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, which is 10 s. This never fails by itself; the caller's
        // assertions catch a condition that did not come true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One last round runs work posted during the final check, even when the condition held
        // from the start.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MapsActivity as the launcher starts it, for this player, once its first status poll has landed. */
    MapsActivity startMaps(String playerID, boolean grantLocation) throws InterruptedException {
        // A null ID keeps whatever ID is already stored.
        if (playerID != null) MemoryEngine.setMyID(app, playerID);
        // Without this, the activity's location request stays unanswered and no GPS listener is
        // registered.
        if (grantLocation) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mapsController = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity maps = mapsController.get();
        TextView header = maps.findViewById(R.id.tvRange);
        // tvRange stays empty until the first status reply has been shown.
        settle(() -> header.getText().length() > 0);
        return maps;
    }

    static GoogleMap map(MapsActivity maps) {
        return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static Location fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        return location;
    }

    static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with this title, or null when there is none.
        for (Marker m : map.markers) if (title.equals(m.options.title)) return m;
        return null;
    }

    static long lines(GoogleMap map, String tag) {
        return map.polylines.stream().filter(p -> tag.equals(p.getTag())).count();
    }

    static int background(View view) {
        // This throws unless the background is a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** A GPS fix handed to the location manager, a few seconds after the last one. */
    static void gps(double lat, double lon, float accuracy) {
        // Moving the looper clock 5 s gives each fix a later elapsed-realtime stamp than the last.
        // It also runs anything that fell due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = fix(lat, lon, accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to every listener registered for GPS, and the idle then runs whatever they
        // posted.
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** The QR button, the scanner's result handed back as Android hands it, and the return to the map. */
    static ReadQrActivity scan(MapsActivity maps, String contents) {
        maps.findViewById(R.id.buttonLue).performClick();
        // MapsActivity's intent for the QR screen. The same intent is used below to hand the
        // result back.
        Intent toQr = shadowOf(maps).getNextStartedActivity();
        ReadQrActivity qr = Robolectric.buildActivity(ReadQrActivity.class, toQr).setup().get();
        Intent toScanner = shadowOf(qr).getNextStartedActivity();
        // Null contents stand for a cancelled scan: RESULT_CANCELED with no data.
        Intent result = contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents);
        shadowOf(qr).receiveResult(toScanner, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // The map always gets RESULT_OK. What the scan did is read from MemoryEngine, not from
        // this result.
        shadowOf(maps).receiveResult(toQr, Activity.RESULT_OK, null);
        idle();
        return qr;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
