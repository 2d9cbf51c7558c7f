package in.gov.uk.nic.sectormagistetrackingsystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;

import server.SyncServer;

/**
 * The device that the tests set up (permissions, IMEI, location fix) and the sync server stand-in.
 */
public class Fixtures {
    /** IMEIs of stubs/server/officers.csv: a zone officer and a presiding officer. */
    public static final String ZONE_IMEI = "356938035643809", PO_IMEI = "356938035643825";
    public static final double LATITUDE = 30.316495, LONGITUDE = 78.032192;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** A device with the location and phone permissions, the given IMEI and, if withFix, a GPS fix. */
    public static void device(String imei, boolean withFix) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setImei(imei);
        if (withFix) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(LATITUDE);
            fix.setLongitude(LONGITUDE);
            fix.setAccuracy(12.5f);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
    }

    /** Starts the sync server stand-in on sync_url's port, logging to log; AsyncTasks run where executed. */
    public static HttpServer startServer(ByteArrayOutputStream log) throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return SyncServer.start(SyncServer.DEFAULT_PORT, Paths.get("stubs", "server", "officers.csv"), new PrintStream(log, true));
    }

    /** The next activity that the screen started, past its permission requests. */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    public static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The dialog that the app showed last. */
    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
