package in.gov.uk.nic.sectormagistetrackingsystem.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Notification;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import in.gov.uk.nic.sectormagistetrackingsystem.Fixtures;
import in.gov.uk.nic.sectormagistetrackingsystem.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = Fixtures.startServer(serverLog);
        Fixtures.device(Fixtures.ZONE_IMEI, true);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Does the sync manager's part: binds SyncService and starts a sync through its binder, as the system. */
    private static void sync() throws Exception {
        Context app = Fixtures.app();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        IBinder binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        CountDownLatch finished = new CountDownLatch(1);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, app.getString(R.string.content_authority), new Account(app.getString(R.string.account_phone_name), app.getString(R.string.auth_type)), new Bundle());
        assertTrue(finished.await(20, TimeUnit.SECONDS));
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(Fixtures.app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void syncSendsTheFixAndRefreshesTheProfile() throws Exception {
        sync();

        assertTrue(serverLog.toString(), serverLog.toString().contains("imei=" + Fixtures.ZONE_IMEI + " longitude=78.0321 latitude=30.3164 "));
        assertEquals("Ramesh Rawat", Fixtures.prefs().getString("Name", ""));
        assertTrue(Fixtures.prefs().getString("LastSync", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(broadcasts().contains("SyncStarted"));
        assertTrue(broadcasts().contains("SyncFinished"));
    }

    @Test
    public void withoutAConnectionTheSyncPostsANotice() throws Exception {
        Context app = Fixtures.app();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sync();

        Notification notice = shadowOf(Fixtures.notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.please_check_internet_connection), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(broadcasts().contains("SyncStarted"));
        assertEquals("", serverLog.toString());
    }

    @Test
    public void withoutLocationPermissionTheServiceStillSyncs() throws Exception {
        shadowOf(Fixtures.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sync();

        assertTrue(broadcasts().contains("SyncStarted"));
    }

    @Test
    public void destroyingTheServiceEndsItsLocationUpdates() {
        LocationManager locationManager = (LocationManager) Fixtures.app().getSystemService(Context.LOCATION_SERVICE);
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void withoutThePhonePermissionTheFixGoesUnderTheRegisteredImei() throws Exception {
        Fixtures.prefs().edit().putString("imei", Fixtures.ZONE_IMEI).commit();
        shadowOf(Fixtures.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) Fixtures.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        sync();

        assertTrue(serverLog.toString(), serverLog.toString().contains("imei=" + Fixtures.ZONE_IMEI + " "));
    }
}
