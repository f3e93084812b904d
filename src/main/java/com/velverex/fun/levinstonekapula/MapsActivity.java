/*
 * Shows the game area on a hybrid map with an image laid over fixed bounds, follows the device's
 * GPS fixes, and keeps other players, alerts and the current target in step with a game status
 * fetched from a server. Fixes flow from startLocationUpdates into onLocationChanged, which draws
 * the blue own trail, stores the fix, limits uploads through SendLocationToServer and refreshes
 * the distance panel. A scheduled executor and several button handlers start GetGameStatus. Its
 * background step stores the status JSON and mission ID through MemoryEngine, and its UI step then
 * runs UpdateTitle, UpdateRangeInfo and UpdateTeammates in that order. Markers sit in mapMarkers
 * and are grouped by their tag, and polylines sit in lists, so each refresh can remove one group
 * and draw it again.
 */
package com.velverex.fun.levinstonekapula;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so the same instance is passed to requestLocationUpdates and
 * to removeUpdates; that shared identity is what lets onPause detach the listener.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback , LocationListener {

    /**
     * Null until onMapReady runs; startLocationUpdates checks it, so GPS updates are not requested
     * before the map exists.
     */
    private GoogleMap mMap;
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int LOCATION_REQUEST_CODE = 101;
    /**
     * Set on the first startLocationUpdates call that finds a map; it stays null before that,
     * which stopLocationUpdates checks.
     */
    LocationManager locationManager;
    /**
     * The single green line to the current target; UpdateRangeInfo removes the previous line
     * before adding a new one, so at most one is on the map.
     */
    Polyline polylineToTarget = null;
    /**
     * Own-position segments in drawing order, oldest first, capped by AddTrail at 25 entries.
     */
    ArrayList<Polyline> trailList = new ArrayList<>();
    /**
     * Other players' segments, each tagged with the player name so ClearPlayerTrail can drop one
     * player's segments without touching the others.
     */
    ArrayList<Polyline> playerTrailList = new ArrayList<>();
    TextView tvTeamName = null;
    private String TAG = "Levinstone";
    Button bKiinnijai = null;
    /**
     * Never changed in the shown code, so onResume always tries to restart location updates.
     */
    boolean requestingLocationUpdates = true;
    /**
     * Last accepted fix: the start point of the next trail segment, the position that is uploaded,
     * and the origin for every distance shown.
     */
    Location lastLocation = null;
    /**
     * elapsedRealtime value of the last upload; 0 means nothing has been sent yet.
     */
    private long mLastSendTime = 0;
    /**
     * Counts taps on the mission info button while the team is far away; the fifth such tap opens
     * NameActivity and resets it to 0.
     */
    int helpClickCount = 0;
    /**
     * Every marker this activity adds, keyed by the marker itself; each value is an empty string,
     * and the marker's tag names its group (mission, a player name, or alertitem).
     */
    HashMap<Marker, String> mapMarkers = new HashMap<Marker, String>();
    /**
     * Single-thread scheduler for the status polling, shut down in onDestroy.
     */
    ScheduledExecutorService scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        OdderEngine.LockScreenRotationPortrait(this);

        bKiinnijai = findViewById(R.id.bKiinnijai);
        // Stays hidden until UpdateTeammates sees team type 10.
        bKiinnijai.setVisibility(View.GONE);

        // Allow network access from main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        tvTeamName = findViewById(R.id.tvTeamName);
        // An empty stored ID is replaced with "0" before any status poll compares PlayerID values
        // against it.
        if( MemoryEngine.getMyID(this).equals("")) MemoryEngine.setMyID(this, "0");
        // Clearing the test flag here makes doInBackground fetch real status and keeps
        // UpdateRangeInfo from setting the test mission ID.
        MemoryEngine.setTESTGAME(this, false);
        MemoryEngine.setTESTMISSIONLOCATION(this, "");

        // The first game status poll runs immediately, then repeats once a minute. Each run starts
        // a new AsyncTask, whose result is applied on the UI thread. onDestroy stops the polling.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                new GetGameStatus().execute("");
            }
        }, 0, 1, TimeUnit.MINUTES);


        // The request is asynchronous; onMapReady checks the permission again itself, and a later
        // grant only turns on the my-location layer through onRequestPermissionsResult.
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_REQUEST_CODE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later on the main thread with the map instance.
        mapFragment.getMapAsync(this);

        MemoryEngine.ReadNameMemoryFile(this);
    }

    /**
     * Asks only when the permission is not already granted, so repeated calls do not show the
     * dialog again.
     */
    protected void requestPermission(String permissionType,int requestCode){
        int permission = ContextCompat.checkSelfPermission(this,permissionType);
        if (permission!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{permissionType},requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case LOCATION_REQUEST_CODE:
                // An empty results array means the request was interrupted, and it is handled the
                // same as a denial.
                if (grantResults.length == 0|| grantResults[0]!=PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,"Sijaintia ei pysty näyttämään. Anna ohjelmalle oikeus paikkatietoon.",Toast.LENGTH_LONG).show();
                } else if (mMap!=null){
                    // If the map is not ready yet, nothing happens here; onMapReady turns the
                    // layer on itself if the permission is granted by then.
                    try {
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    } catch (SecurityException se){

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets mMap first so later callbacks can use it, then centres the camera at zoom 17 and lays
     * the game image over the fixed bounds; a failure in that block is only logged, so the
     * location setup below still runs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        try {
            Log.i("MAPPI", "1");
            LatLng gameAreaCentre = new LatLng(63.128898, 22.706835);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gameAreaCentre,17));
            Log.i("MAPPI", "2");

            // Aseta kartan tyyppi
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            Log.i("MAPPI", "3");

            // Lisää overlay
            LatLng AlaVasen = new LatLng(63.124322, 22.698125);
            LatLng YlaOikea = new LatLng(63.131093, 22.713079);
            // LatLngBounds takes the south-west corner first, then the north-east corner.
            LatLngBounds gameAreaBounds = new LatLngBounds(AlaVasen,YlaOikea);

            @SuppressLint("ResourceType") GroundOverlayOptions gameAreaOverlay = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromResource(R.drawable.laksis_levinstone_2020_9))
                    .positionFromBounds(gameAreaBounds);
            mMap.addGroundOverlay(gameAreaOverlay);

            Log.i("MAPPI", "4");

        } catch (Exception e){
            e.printStackTrace();
        }

        // Returns without the location layer or GPS when neither fine nor coarse permission is
        // granted; only a later onResume tries to start updates again.
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED&&ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        Log.i("MAPPI", "5");

        StartGPS();
    }

    private void StartGPS(){
        startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before onMapReady this call does nothing, because startLocationUpdates checks mMap.
        if (requestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops GPS while the activity is not in the foreground; status polling keeps running
        // until onDestroy.
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a poll that is already running finish but schedules no more.
        scheduler.shutdown();
    }

    private void stopLocationUpdates() {
        // locationManager stays null until updates have been started once.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    private void startLocationUpdates() {
        if (mMap!= null){
            try {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // The cached GPS fix goes through onLocationChanged at once, so the first point
                // can be stored before a live update arrives.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    Log.d(TAG, location.toString());
                    onLocationChanged(location);
                }
                if (locationManager != null) {
                    // Asks for updates at most every 1000 ms and only after 2 m of movement,
                    // delivered to this activity's onLocationChanged.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2,this);
                }
            } catch (SecurityException se){
            }
        }
    }

    /**
     * The first fix is only stored. After that, a new point is accepted only when it reports an
     * accuracy under 51 m. It is then drawn as a trail segment, saved, and possibly sent to the
     * server.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged with location " + location.toString());

        // The accuracy test looks at the incoming fix.
        if(lastLocation != null) {
            if (location.hasAccuracy()) {
                float accuracy = location.getAccuracy();
                // For example, a fix with 50 m accuracy is drawn and stored, while one with 51 m
                // or worse, or one without any accuracy, is dropped and lastLocation keeps the
                // older point.
                if (accuracy < 51) {
                    AddTrail(lastLocation, location);
                    lastLocation = location;
                    MemoryEngine.setLastLocation(this, lastLocation);

                    // Sending is throttled to once every 30 s using elapsedRealtime, which is not
                    // affected by clock changes. mLastSendTime starts at 0, so the first accepted
                    // fix is sent at once.
                    if ((SystemClock.elapsedRealtime() - mLastSendTime) < 30000) {
                        Log.d(TAG, "onLocationChanged : Ei vielä lähetetä uutta paikkatietoa...");
                    } else {
                        mLastSendTime = SystemClock.elapsedRealtime();
                        Log.d(TAG, "onLocationChanged : Sending data to server...");
                        new SendLocationToServer().execute("");
                    }

                    // The distance panel refreshes only on accepted fixes or on status polls.
                    UpdateRangeInfo();
                }
            }
        } else {
            lastLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged with location " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled with location " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled with location " + provider);
    }

    /**
     * Once more than 24 segments exist, the oldest one is removed from both the map and the list
     * before the new one is added, so at most 25 blue segments show; at 25, one goes and one
     * comes, and the count stays at 25.
     */
    private void AddTrail(Location lastLocation, Location newLocation){
        // Pyyhi jälki
        if(trailList.size()> 24) {
            trailList.get(0).remove();
            trailList.remove(0);
        }

        PolylineOptions polyOptions = new PolylineOptions().clickable(false).add(
                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                new LatLng(newLocation.getLatitude(), newLocation.getLongitude())
                );

        Polyline trail = mMap.addPolyline(polyOptions);
        trail.setTag("A");
        trail.setEndCap(new RoundCap());
        trail.setWidth(6);
        trail.setColor(Color.BLUE);
        trail.setJointType(JointType.ROUND);

        trailList.add(trail);
    }

    /**
     * Unlike AddTrail, this list has no cap; UpdateTeammates clears a player's segments with
     * ClearPlayerTrail before drawing them again.
     */
    private void AddPlayerTrail(Location lastLocation, Location newLocation, String playerName){
        PolylineOptions polyOptions = new PolylineOptions().clickable(false).add(
                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                new LatLng(newLocation.getLatitude(), newLocation.getLongitude())
        );

        Polyline trail = mMap.addPolyline(polyOptions);
        trail.setTag(playerName);
        trail.setEndCap(new RoundCap());
        trail.setWidth(3);
        trail.setColor(Color.RED);
        trail.setJointType(JointType.ROUND);

        playerTrailList.add(trail);
    }

    /**
     * Removing by object shifts later items left, so iTrail is stepped back to recheck the same
     * index; with tags [x, y, x] and name x, index 0 is removed, the list becomes [y, x], and the
     * loop reads index 0 again.
     */
    private void ClearPlayerTrail(String playerName){
        for(int iTrail = 0; iTrail < playerTrailList.size(); iTrail++) {
            Polyline polyline = playerTrailList.get(iTrail);
            if(polyline.getTag().toString().equals(playerName)){
                polyline.remove();
                playerTrailList.remove(polyline);
                iTrail--;
            }
        }
    }

    /**
     * Request code 90 makes onActivityResult fetch a fresh status when the scanner returns.
     */
    public void readQR(View view) {
        Intent intent = new Intent(this, ReadQrActivity.class);
        startActivityForResult(intent, 90);
    }

    /**
     * An empty mission ID means no active mission, so the header shows the return message on white
     * and the read button appears; otherwise the mission name shows on yellow and the button is
     * hidden. The team name is read from the stored status JSON and shown in upper case; if
     * parsing fails, the previous name stays.
     */
    private void UpdateTitle(){
        TextView tvHeaderText = findViewById(R.id.tvRange);
        Button bLueTeht = findViewById(R.id.buttonLue);
        if(MemoryEngine.getMissionID(this).equals("")) {
            tvHeaderText.setText("Palaa raketille!");
            tvHeaderText.setBackgroundColor(Color.WHITE);
            bLueTeht.setVisibility(View.VISIBLE);
        } else {
            String sMissionName = OdderEngine.getMissionName(this);
            tvHeaderText.setText(sMissionName);
            tvHeaderText.setBackgroundColor(Color.YELLOW);
            bLueTeht.setVisibility(View.GONE);
        }

        String sJson = MemoryEngine.getGameJson(this);

        JSONObject jtask = null;
        try {
            jtask = new JSONObject(sJson);

            tvTeamName.setText(jtask.getString("teamName").toUpperCase());

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the panel to "- -" with tag far. Then, once a fix exists, it draws a single green
     * line either to the base (no mission) or to the mission location. With no fix yet, the panel
     * keeps that reset state.
     */
    private void UpdateRangeInfo() {
        TextView tvText = findViewById(R.id.tvText);

        tvText.setBackgroundColor(Color.WHITE);
        tvText.setTag("far");
        tvText.setText("- -");

        if(lastLocation != null) {
            if (MemoryEngine.getMissionID(this).equals("")) {
                PoistaMarkkerit("mission");

                Location locationRocket = OdderEngine.getBaseLocation(this);
                float distanceToTarget = lastLocation.distanceTo(locationRocket);
                // Distance in metres, rounded by %.0f, so 1234.6 shows as "1235 m".
                tvText.setText(String.format("%.0f", distanceToTarget) + " m");

                if (polylineToTarget != null) polylineToTarget.remove();
                // Vihreä viiva tukikohtaan palaamiseen
                PolylineOptions polyLocation = new PolylineOptions().clickable(false).add(
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                        new LatLng(locationRocket.getLatitude(), locationRocket.getLongitude())
                );
                polylineToTarget = mMap.addPolyline(polyLocation);
                polylineToTarget.setTag("B");
                polylineToTarget.setEndCap(new RoundCap());
                polylineToTarget.setWidth(9);
                polylineToTarget.setColor(Color.GREEN);
                polylineToTarget.setJointType(JointType.ROUND);

                // In a test game the mission ID is set only after the distance to base is drawn,
                // so the next call takes the mission branch.
                if(MemoryEngine.isTESTGAME(this)) MemoryEngine.setMissionID(this,"TESTGAME100");
            } else {
                Location locationTarget = OdderEngine.getMissionLocation(this);
                float distanceToTarget = lastLocation.distanceTo(locationTarget);
                tvText.setText(String.format("%.0f", distanceToTarget) + " m\nSiirry lähemmäksi.");
                // Under 2000 m the panel turns green and gets the tag near, which clickMissionInfo
                // checks; 1999 m counts as near, and 2000 m stays far.
                if(distanceToTarget< 2000) {
                    tvText.setBackgroundColor(Color.GREEN);
                    tvText.setTag("near");
                    tvText.setText(String.format("%.0f", distanceToTarget) + " m\nOlette lähellä! ETSI TEHTÄVÄPAIKKA.");
                }
                if(polylineToTarget != null) polylineToTarget.remove();
                // Vihreä viiva tehtäväpaikkaan

                PolylineOptions polyLocation = new PolylineOptions().clickable(false).add(
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                        new LatLng(locationTarget.getLatitude(), locationTarget.getLongitude())
                );
                polylineToTarget = mMap.addPolyline(polyLocation);
                polylineToTarget.setTag("C");
                polylineToTarget.setEndCap(new RoundCap());
                polylineToTarget.setWidth(12);
                polylineToTarget.setColor(Color.GREEN);
                polylineToTarget.setJointType(JointType.ROUND);


                // The old mission marker is removed before the new one is added, so at most one
                // marker tagged mission exists.
                PoistaMarkkerit("mission");
                Marker missionMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(locationTarget.getLatitude(), locationTarget.getLongitude()))
                        .title(OdderEngine.getMissionName(this))
                        .snippet("Siirry tehtävälle.")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                );
                missionMarker.setTag("mission");
                mapMarkers.put(missionMarker, "");
            }
        }
    }

    /**
     * Reads the stored status rather than fetching a new one, so it shows what the last
     * GetGameStatus saved. For each map item other than this player's own, it removes that
     * player's marker and segments, then draws them again from the item's tail.
     */
    private void UpdateTeammates() {
        String sJson = MemoryEngine.getGameJson(this);
        Log.i("GAMESTATUS", "Tila haettu serveriltä.");

        try {
            JSONObject jtask = new JSONObject(sJson);

            String sTeamType = jtask.getString("teamType");

            // Type 10 shows the button; nothing in this method hides it again.
            if(sTeamType.equals("10")) {
                bKiinnijai.setVisibility(View.VISIBLE);
            }
            // The first poll can land before the map is ready; the next poll draws the players.
            if (mMap == null) return;

            JSONArray mapItems = jtask.getJSONArray("mapItems");

            for (int iMapItem = 0; iMapItem < mapItems.length(); iMapItem++) {
                JSONObject task = mapItems.getJSONObject(iMapItem);
                if (task == null) continue;

                String sPlayerID = task.getString("PlayerID");
                // This player's own entry is skipped, because AddTrail already draws the own
                // position.
                if (sPlayerID.equals(MemoryEngine.getMyID(this))) continue;

                String sPlayerName = task.getString("PlayerName");
                JSONArray playerTrail = task.getJSONArray("itemTail");
                String sPlayerType = task.getString("PlayerType");

                // Poista markkerit
                PoistaMarkkerit(sPlayerName);
                // Poista polku
                ClearPlayerTrail(sPlayerName);

                // An empty tail leaves that player with no marker at all, since the old marker was
                // already removed above.
                if(playerTrail.length() > 0){
                    String sFirstSnippet = "Joukkue";
                    if(sPlayerType.equals("2"))  sFirstSnippet = "ZEROBI-PAHIS";
                    if(sPlayerType.equals("3"))  sFirstSnippet = "LEVIKKA";
                    if(sPlayerType.equals("10")) sFirstSnippet = "PELINJOHTAJA";
                    boolean isFirst = true;
                    Location previousLocation = null;

                    for (int iPlayerTail = 0; iPlayerTail < playerTrail.length(); iPlayerTail++) {
                        JSONObject playerTask = playerTrail.getJSONObject(iPlayerTail);
                        String sLOC1 = playerTask.getString("LOC");

                        // LOC is split on a colon into latitude and then longitude, so "1.5:2.5"
                        // gives 1.5 and 2.5; a value without a colon makes tempPLoc[1] throw.
                        String[] tempPLoc = sLOC1.split(":");
                        double dLatitude = Double.parseDouble(tempPLoc[0]);
                        double dLongitude = Double.parseDouble(tempPLoc[1]);

                        Location playerLocation = new Location("dummyprovider");
                        playerLocation.setLatitude(dLatitude);
                        playerLocation.setLongitude(dLongitude);

                        // Only the first point gets a marker, whose icon is chosen by player type;
                        // each later point adds a segment from the point before it, so n points
                        // give one marker and n−1 red segments.
                        if(isFirst) {
                            isFirst = false;
                            if(sPlayerType.equals("2")) {
                                Marker marker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(playerLocation.getLatitude(), playerLocation.getLongitude()))
                                        .title(sPlayerName)
                                        .snippet(sFirstSnippet)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.zerobi_1_28_3))
                                );
                                marker.setTag(sPlayerName);
                                mapMarkers.put(marker, "");
                            } else if(sPlayerType.equals("10")) {
                                Marker marker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(playerLocation.getLatitude(), playerLocation.getLongitude()))
                                        .title(sPlayerName)
                                        .snippet(sFirstSnippet)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.levikka_1_28))
                                );
                                marker.setTag(sPlayerName);
                                mapMarkers.put(marker, "");
                            } else if(sPlayerType.equals("3")) {
                                Marker marker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(playerLocation.getLatitude(), playerLocation.getLongitude()))
                                        .title(sPlayerName)
                                        .snippet(sFirstSnippet)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.levikka_1_28_1))
                                );
                                marker.setTag(sPlayerName);
                                mapMarkers.put(marker, "");
                            } else {
                                Marker marker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(playerLocation.getLatitude(), playerLocation.getLongitude()))
                                        .title(sPlayerName)
                                        .snippet(sFirstSnippet)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.levikka_3_28))
                                );
                                marker.setTag(sPlayerName);
                                mapMarkers.put(marker, "");
                            }
                        } else {
                            AddPlayerTrail(previousLocation, playerLocation, sPlayerName);
                            // Lisää jälki
                        }
                        previousLocation = playerLocation;
                    }
                }
            }

            // Alert markers are cleared on every poll, even when the team type is not 10, so they
            // disappear if the type changes.
            PoistaMarkkerit("alertitem");
            ClearPlayerTrail("alertitem");

            // Only type 10 teams read alertItems; each item becomes a marker tagged alertitem,
            // with the mission name and last update shown in its snippet.
            if(sTeamType.equals("10")) {
                JSONArray alertItems = jtask.getJSONArray("alertItems");

                for (int iZerobiAlertitems = 0; iZerobiAlertitems < alertItems.length(); iZerobiAlertitems++) {
                    JSONObject task = alertItems.getJSONObject(iZerobiAlertitems);
                    if (task == null) continue;

                    String sPlayerID = task.getString("PlayerID");
                    String sPlayerName = task.getString("PlayerName");
                    String sMissionName = task.getString("MissionName");
                    String sPlayerPosition = task.getString("PlayerPosition");
                    String sLastUpdate = task.getString("LastUpdate");

                    String[] tempPLoc = sPlayerPosition.split(":");
                    double dLatitude = Double.parseDouble(tempPLoc[0]);
                    double dLongitude = Double.parseDouble(tempPLoc[1]);

                    Location playerLocation = new Location("dummyprovider");
                    playerLocation.setLatitude(dLatitude);
                    playerLocation.setLongitude(dLongitude);

                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(playerLocation.getLatitude(), playerLocation.getLongitude()))
                            .title(sPlayerName)
                            .snippet(sMissionName + " " + sLastUpdate)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.zerobi_alert02))
                    );
                    marker.setTag("alertitem");
                    mapMarkers.put(marker, "");
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag set by UpdateRangeInfo decides what happens: near opens MissionInfoActivity, and
     * anything else refreshes the status, shows a toast and counts the tap.
     */
    public void clickMissionInfo(View view) {
        TextView tvText = findViewById(R.id.tvText);
        if(tvText.getTag().toString().equals("near")) {
            Intent intent = new Intent(this, MissionInfoActivity.class);
            startActivityForResult(intent, 80);
        } else {
            new GetGameStatus().execute("");
            Toast.makeText(this,"Olette liian kaukana! Menkää lähemmäs.", Toast.LENGTH_LONG).show();
            helpClickCount += 1;
            if(helpClickCount > 4) {
                helpClickCount = 0;
                Intent intent = new Intent(this, NameActivity.class);
                startActivityForResult(intent, 80);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both request codes lead to the same refresh, so the result of a finished screen or a QR
        // scan shows up at once.
        if(requestCode == 80) {
            new GetGameStatus().execute("");
        } else if(requestCode == 90) {
            new GetGameStatus().execute("");
        }
    }

    /**
     * Fetches the status off the UI thread and stores both the raw JSON and the mission ID, so the
     * UI step can read them back through MemoryEngine.
     */
    private class GetGameStatus extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            // What you want to do before your background task starts
        }

        protected String doInBackground(String... sParams) {
            // What you want to do in background
            if(MemoryEngine.isTESTGAME(MapsActivity.this)) return "";

            String sStatus = PostEngine.GetGameStatus(MapsActivity.this);
            // Stored before parsing, so a response that fails to parse still replaces the saved
            // JSON, while the mission ID keeps its old value.
            MemoryEngine.setGameJson(MapsActivity.this, sStatus);
            Log.i("GAMESTATUS", "Tila haettu serveriltä.");

            try {
                JSONObject jsStatusTask = new JSONObject(sStatus);

                // A missing mission key clears the mission ID, which switches UpdateTitle and
                // UpdateRangeInfo to the return-to-base state.
                if(jsStatusTask.has("mission")) {
                    JSONObject jMission = jsStatusTask.getJSONObject("mission");

                    String missionID = jMission.getString("missionID");
                    MemoryEngine.setMissionID(MapsActivity.this, missionID);
                } else {
                    MemoryEngine.setMissionID(MapsActivity.this, "");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Tämä palautetaan onPostExecuteen
            return "OK";
        }

        protected void onProgressUpdate(String... sParams) {
        }

        /**
         * Runs on the UI thread; UpdateTitle and UpdateRangeInfo use the mission ID stored above,
         * and UpdateTeammates uses the stored JSON.
         */
        protected void onPostExecute(String result) {
            // What you want to do after background is executed
            UpdateTitle();
            UpdateRangeInfo();
            UpdateTeammates();
        }
    }

    /**
     * Uploads lastLocation as "latitude:longitude"; onLocationChanged controls how often it is
     * started.
     */
    private class SendLocationToServer extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            // What you want to do before your background task starts
        }

        protected String doInBackground(String... sParams) {
            // What you want to do in background
            try {
                String sSendLocation = lastLocation.getLatitude() + ":" + lastLocation.getLongitude();
                // Muunna pilkku pisteeksi
                sSendLocation = sSendLocation.replace(",", ".");

                PostEngine.SendLocation(MapsActivity.this, sSendLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Tämä palautetaan onPostExecuteen
            return "";
        }

        protected void onProgressUpdate(String... sParams) {
        }

        protected void onPostExecute(String result) {
            // What you want to do after background is executed
        }
    }

    /**
     * Sends the value passed to execute, on or off, then refreshes the status once the server
     * replies; the reply text itself is not used.
     */
    private class SendBrisonMsg extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            // What you want to do before your background task starts
        }

        protected String doInBackground(String... sParams) {
            // What you want to do in background
            return PostEngine.SendBrisonbiMsg(MapsActivity.this, sParams[0]);
        }

        protected void onProgressUpdate(String... sParams) {
        }

        protected void onPostExecute(String sResult) {
            // What you want to do after background is executed
            new GetGameStatus().execute("");
        }
    }

    /**
     * Matching markers are taken off the map inside the loop but are dropped from mapMarkers only
     * afterwards, because removing from a HashMap while iterating its key set can throw
     * ConcurrentModificationException.
     */
    private void PoistaMarkkerit(String tag) {
        ArrayList<Marker> dList = new ArrayList<Marker>();
        for (Marker o : mapMarkers.keySet()) {
            if(o.getTag().toString().equals(tag)) {
                o.remove();
                dList.add(o);
            }
        }

        for(Marker deletable : dList) {
            mapMarkers.remove(deletable);
        }
    }

    /**
     * Manual refresh for a layout button; it runs the same task as the scheduled poll.
     */
    public void doPaivitaKaikki(View view) {
        new GetGameStatus().execute("");
    }

    /**
     * Toggles the stored flag and the button text together, then sends the new state; the text
     * changes before the server replies.
     */
    public void clickKiinniJai(View view) {
        String sSetToStatus = "";
        Button bKiinnijai = findViewById(R.id.bKiinnijai);
        if(MemoryEngine.isBRISON(MapsActivity.this)) {
            MemoryEngine.setBRISON(MapsActivity.this, false);
            sSetToStatus = "off";
            bKiinnijai.setText("Vankila tyhjä");
        } else {
            MemoryEngine.setBRISON(MapsActivity.this, true);
            sSetToStatus = "on";
            bKiinnijai.setText("Vankilassa joukkue");
        }
        new SendBrisonMsg().execute(sSetToStatus);
    }
}
