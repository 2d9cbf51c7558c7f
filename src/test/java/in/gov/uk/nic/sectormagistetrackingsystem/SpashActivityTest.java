package in.gov.uk.nic.sectormagistetrackingsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpashActivityTest {
    @Test
    public void unregisteredDeviceOpensRegistrationFromTheButton() {
        SpashActivity activity = Robolectric.setupActivity(SpashActivity.class);
        View button = activity.findViewById(R.id.agreeBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(activity.getSupportActionBar().getTitle().toString().contains(activity.getString(R.string.app_name)));

        button.performClick();
        assertEquals(RegistrationActivity.class.getName(), Fixtures.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void registeredDeviceOpensMainAfterTheDelay() throws InterruptedException {
        Fixtures.prefs().edit().putString("imei", Fixtures.ZONE_IMEI).commit();
        SpashActivity activity = Robolectric.setupActivity(SpashActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.agreeBtn).getVisibility());
        assertNull(Fixtures.nextStarted(activity));

        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            started = Fixtures.nextStarted(activity);
        }
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitingDuringTheDelayOpensNothingMore() throws InterruptedException {
        Fixtures.prefs().edit().putString("imei", Fixtures.ZONE_IMEI).commit();
        ActivityController<SpashActivity> controller = Robolectric.buildActivity(SpashActivity.class);
        controller.get()._splashTime = 3000;
        SpashActivity activity = controller.setup().get();
        activity.onBackPressed();
        Fixtures.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy();

        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_MAIN, Fixtures.nextStarted(activity).getAction());
        assertNull(Fixtures.nextStarted(activity));
    }
}
