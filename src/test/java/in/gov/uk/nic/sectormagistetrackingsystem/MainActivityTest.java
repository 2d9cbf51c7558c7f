package in.gov.uk.nic.sectormagistetrackingsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity open(String type) {
        Fixtures.device(Fixtures.ZONE_IMEI, true);
        Fixtures.prefs().edit().putString("imei", Fixtures.ZONE_IMEI).putString("Name", "Ramesh Rawat")
                .putString("Designation", "Zonal Magistrate").putString("Type", type).putString("ZoneName", "Zone 1")
                .putString("SectorName", "Sector 4").putString("Booth_Code", "112").putString("Vehicle_No", "UK07TA1234")
                .putString("LastSync", "2026-12-17 10:05:30").commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The zone, sector, vehicle and booth rows as shown, "" for a hidden one. */
    private static String rows(MainActivity activity) {
        return text(activity, R.id.ZoneTextView) + "|" + text(activity, R.id.sectorTextView) + "|"
                + text(activity, R.id.vechileNumberTextView) + "|" + text(activity, R.id.boothTextView);
    }

    @Test
    public void showsTheProfileWithTheRowsOfTheOfficersType() {
        MainActivity zone = open("Zone");
        assertEquals("Name: Ramesh Rawat", text(zone, R.id.NameTextView));
        assertEquals("Last sync: 17-12-2026 10:05:30", text(zone, R.id.lastSyncTextView));
        assertEquals("Zone: Zone 1|||", rows(zone));
        assertEquals(View.VISIBLE, zone.findViewById(R.id.ZoneView).getVisibility());
        assertEquals(View.GONE, zone.findViewById(R.id.sectorView).getVisibility());

        MainActivity sector = open("Sector");
        assertEquals("Zone: Zone 1|Sector: Sector 4||", rows(sector));

        MainActivity po = open("PO");
        assertEquals("||Vehicle No.: UK07TA1234|Booth No.: 112", rows(po));
        assertEquals(View.VISIBLE, po.findViewById(R.id.boothView).getVisibility());
    }

    @Test
    public void unregisteredDeviceIsSentToRegistration() {
        Fixtures.device(Fixtures.ZONE_IMEI, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(RegistrationActivity.class.getName(), Fixtures.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void setsTheAccountAndSyncsWhoseAlarmRequestsASync() throws Exception {
        MainActivity activity = open("Zone");
        String authority = activity.getString(R.string.content_authority);
        Account account = new Account(activity.getString(R.string.account_phone_name), activity.getString(R.string.auth_type));
        assertArrayEquals(new Account[]{account}, AccountManager.get(activity).getAccountsByType(account.type));
        assertEquals(300, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, alarm.interval);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
    }

    @Test
    public void backThenOkSendsTheUserHome() {
        MainActivity activity = open("Zone");
        activity.onBackPressed();
        AlertDialog dialog = Fixtures.latestDialog();
        assertEquals(activity.getString(R.string.r_u_sure_exit_application), Fixtures.message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent home = Fixtures.nextStarted(activity);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationUnavailableShowsTheSettingsAlert() {
        RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);
        assertEquals(registration.getString(R.string.unable_to_get_location), Fixtures.message(Fixtures.latestDialog()));

        Fixtures.prefs().edit().putString("imei", Fixtures.ZONE_IMEI).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AlertDialog alert = Fixtures.latestDialog();
        assertEquals(main.getString(R.string.unable_to_get_location), Fixtures.message(alert));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Fixtures.nextStarted(main).getAction());
    }

    @Test
    public void aesEncryptionDecryptsBackWithTheKey() throws Exception {
        MainActivity activity = open("Zone");
        byte[] encrypted = Base64.decode(activity.AESEncryption("30.3164,78.0321"), Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(activity.getString(R.string.AES_encryption_key).getBytes("UTF-8"), "AES"),
                new IvParameterSpec(new byte[16]));
        assertEquals("30.3164,78.0321", new String(cipher.doFinal(encrypted), "UTF-8"));
    }
}
