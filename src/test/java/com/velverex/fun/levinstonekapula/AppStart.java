/*
 * Boots the whole app under Robolectric against a GameServer listening on the port taken from the
 * server_url resource, then prints what the screen shows. start stores a player ID, grants fine
 * location, finds the launcher activity through the package manager instead of naming a class, and
 * pumps the main looper so that server replies from worker threads can post their results. The two
 * print overloads then walk the view tree and the map fragment's recorded map. The finally block
 * stops the server even if the launch throws.
 */
package com.velverex.fun.levinstonekapula;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import gameserver.GameServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, the way a phone would: the game-server stand-in runs,
 * the manifest's launcher activity is launched with the location permission granted, the first
 * status poll lands, and what the screen shows is printed. Not a test: it asserts nothing, and the
 * default test run leaves it out. Run: mvn -q test -Dtest=AppStart [-Dplayer=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reading the port from server_url means the app's own requests reach this server without
        // any change to the resource. The scripted game data are read from stubs/server/game.txt,
        // relative to the working directory.
        GameServer server = GameServer.start(Uri.parse(app.getString(R.string.server_url)).getPort(), Paths.get("stubs/server/game.txt"));
        try {
            // The player whose QR code this phone has read.
            MemoryEngine.setMyID(app, System.getProperty("player", "101"));
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The component's class name is loaded reflectively, so whichever activity the
            // manifest marks as launcher is the one built. setup takes it through create, start
            // and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Fifty rounds of idle plus a 100 ms sleep give worker threads about 5 s to post back.
            // There is no early exit, so a run always takes at least that long.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " of player " + MemoryEngine.getMyID(app));
            print(activity.findViewById(android.R.id.content));
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SupportMapFragment) print(((SupportMapFragment) fragment).getMap());
            }
        } finally {
            server.stop();
        }
    }

    static void print(View view) {
        // Views that are not shown are skipped, together with all their children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            // A view with an id of zero or below has no resource entry to look up, so its name
            // prints as empty.
            String id = view.getId() <= 0 ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    static void print(GoogleMap map) {
        System.out.println("Map: type " + map.mapType + ", camera " + map.camera.target.latitude + "," + map.camera.target.longitude
                + " zoom " + map.camera.zoom + ", overlays " + map.groundOverlays.size() + ", my location " + map.myLocationEnabled);
        // Each marker prints its tag, title, snippet and position, and each polyline prints its
        // tag and point count.
        for (Marker marker : map.markers) {
            System.out.println("Marker " + marker.getTag() + ": " + marker.options.title + " / " + marker.options.snippet
                    + " at " + marker.options.position.latitude + "," + marker.options.position.longitude);
        }
        for (Polyline polyline : map.polylines) {
            System.out.println("Line " + polyline.getTag() + ": " + polyline.options.points.size() + " points");
        }
    }
}
