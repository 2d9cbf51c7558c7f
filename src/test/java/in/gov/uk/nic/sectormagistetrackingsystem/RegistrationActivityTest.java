package in.gov.uk.nic.sectormagistetrackingsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = Fixtures.startServer(serverLog);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static RegistrationActivity submit(RegistrationActivity activity) {
        activity.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void knownDeviceIsRegisteredAndOpensMain() {
        Fixtures.device(Fixtures.PO_IMEI, true);
        RegistrationActivity activity = submit(Robolectric.setupActivity(RegistrationActivity.class));

        SharedPreferences prefs = Fixtures.prefs();
        assertEquals(Fixtures.PO_IMEI, prefs.getString("imei", ""));
        assertEquals("Anil Bisht", prefs.getString("Name", ""));
        assertEquals("UK07TA1234", prefs.getString("Vehicle_No", ""));
        assertTrue(prefs.getString("LastSync", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, shadowOf(Fixtures.notifications()).getAllNotifications().size());
        assertEquals(MainActivity.class.getName(), Fixtures.nextStarted(activity).getComponent().getClassName());
        assertTrue(serverLog.toString(), serverLog.toString().contains("imei=" + Fixtures.PO_IMEI + " longitude=78.0321 latitude=30.3164 accuracy=12 "));
    }

    @Test
    public void unknownDeviceGetsTheServersMessageAndStoresNothing() {
        Fixtures.device("490154203237518", true);
        submit(Robolectric.setupActivity(RegistrationActivity.class));

        assertEquals("Device 490154203237518 is not registered", ShadowToast.getTextOfLatestToast());
        assertTrue(Fixtures.prefs().getAll().isEmpty());
    }

    @Test
    public void withoutAFixOrAConnectionNothingIsSent() {
        Fixtures.device(Fixtures.PO_IMEI, false);
        RegistrationActivity activity = submit(Robolectric.setupActivity(RegistrationActivity.class));
        assertEquals(activity.getString(R.string.unable_to_get_location), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(activity);
        assertEquals(activity.getString(R.string.please_check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("", serverLog.toString());
    }
}
