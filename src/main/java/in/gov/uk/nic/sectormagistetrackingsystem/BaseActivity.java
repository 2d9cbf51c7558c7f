/*
 * Base activity for the app's screens. onCreate opens the database helper's reader and writer and
 * sets up the account manager and the "MyPrefs" preferences. It then registers the sync account
 * and its five-minute periodic sync, requests any permissions not yet granted, creates a GPS
 * tracker and styles the action bar. onResume registers two receivers for the "SyncStarted" and
 * "SyncFinished" broadcasts, and onPause unregisters them. Subclasses use the shared fields and
 * call AESEncryption, getImeiNumber and getSyncMinute.
 */
package in.gov.uk.nic.sectormagistetrackingsystem;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.widget.Toast;

import in.gov.uk.nic.sectormagistetrackingsystem.common.AESHelper;
import in.gov.uk.nic.sectormagistetrackingsystem.common.ConnectionDetector;
import in.gov.uk.nic.sectormagistetrackingsystem.common.DbHelper;
import in.gov.uk.nic.sectormagistetrackingsystem.common.GPSTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    /**
     * Both handles come from the same dbHelper in onCreate and are released together when
     * onDestroy closes the helper.
     */
    protected SQLiteDatabase dbReader, dbWriter;
    protected DbHelper dbHelper;
    protected ConnectionDetector connectionDetector;

    protected GPSTracker gpsTracker;
    /**
     * Coordinates stay 0 until a subclass copies them from gpsTracker, so screens show 0.0 before
     * the first fix.
     */
    protected double CLongitude = 0;
    protected double CLatitude = 0;

    private AccountManager mAccountManager;
    /**
     * This is an instance field, so it is false for each new activity and onCreate calls
     * createDemoAccount every time. addAccountExplicitly returns false when the account already
     * exists.
     */
    protected boolean accountCreated = false;

    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    /**
     * Default of 5 minutes, replaced by the stored value once getSyncMinute runs.
     */
    protected long syncMin = 5;

    /**
     * Account details
     */
    private void createDemoAccount() {

        // The name and type must match the Account built in scheduleSync, or the sync would target
        // a different account.
        final Account account = new Account(getResources().getString(R.string.account_phone_name), getString(R.string.auth_type));
        accountCreated = mAccountManager.addAccountExplicitly(account, getResources().getString(R.string.account_phone_password), null);

    }
    /**
     *   Data sync schedule
     */
    int interval = 5 * 60 * 1000;

    //Schedule sync to run every 5 minutes
    private void scheduleSync() {
        Bundle extras = new Bundle();
        Account account = new Account(getResources().getString(R.string.account_phone_name), getString(R.string.auth_type));
        // The period is in seconds (5*60 = 300). Re-adding with the same account, authority and
        // extras updates the existing periodic sync instead of adding another, so repeated
        // onCreate calls do not stack syncs.
        ContentResolver.addPeriodicSync(account, getString(R.string.content_authority), extras,5*60);
        ContentResolver.setSyncAutomatically(account, getString(R.string.content_authority), true);
    }

    /**
     * AES encryption of a value, Base64 encoded
     */
    protected String AESEncryption(String value){
        // Stays "" if any step throws, so callers get an empty string instead of an exception.
        String encryptedValue = "";
        try
            {
                String keyString = getResources().getString(R.string.AES_encryption_key);
                byte[] key = (keyString).getBytes("UTF-8");
                byte[] ivBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                byte[] encryptedBytes = AESHelper.encrypt(ivBytes, key, (value).getBytes("UTF-8"));
                // Base64.DEFAULT inserts line breaks and ends the output with a newline, so
                // callers that compare or send the value must allow for them.
                encryptedValue = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
         }
        catch(Exception ex){}
        return encryptedValue;
    }

    /**
     * Permissions
     */
    protected void _initPermission() {
        try {
            // Only permissions not yet granted are collected, so the system dialog asks just for
            // those.
            List<String> permissionList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.INTERNET);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.GET_ACCOUNTS);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SYNC_STATS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_SYNC_STATS);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_SYNC_SETTINGS);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_SYNC_SETTINGS);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (!permissionList.isEmpty()) {
                String[] neededPermissions = new String[permissionList.size()];
                neededPermissions = permissionList.toArray(neededPermissions);
                // Request code 11 is also used by getImeiNumber; the answer arrives
                // asynchronously, so code after this call runs before the user responds.
                ActivityCompat.requestPermissions(this, neededPermissions, 11);
            }
        } catch (Exception ex) {
            // Any failure while checking or requesting is shown as a long toast instead of
            // crashing onCreate.
            Toast.makeText(getApplicationContext(), "Error ::" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Custom Action bar
     */
    protected void _loadActionBar() {
        // Requires a theme that provides an action bar; otherwise this is null and the calls below
        // fail.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));

        // Html.fromHtml turns the font and bold tags into styled text; the &nbsp; adds a leading
        // space before the app name.
        actionBar.setTitle(Html.fromHtml("<center><font color='#0D4C88'><b>&nbsp;" + getResources().getString(R.string.app_name) + "</b></font></center>"));
        actionBar.setSubtitle(Html.fromHtml("<center><font color='#0D4C88'><b>&nbsp;" + getResources().getString(R.string.sub_title) + "</b></font></center>"));

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * IMEI Number
     */
    protected String getImeiNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String IMEINumber = "";
        try {

            // On Android O and later the IMEI comes from getImei; earlier versions use
            // getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // The request does not block. If the permission is still missing, getImei
                    // throws, the catch swallows it and "" is returned.
                    ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
                }
                IMEINumber = telephonyManager.getImei();
            } else {
                IMEINumber = telephonyManager.getDeviceId(); //IMEI number
            }
        } catch (Exception ex) {
        }
        return IMEINumber;
    }
    /**
     * getSyncMinute
     */
    protected long getSyncMinute(){
        // Reads from the default shared preferences, not "MyPrefs". If "syncMin" is absent, the
        // current syncMin (initially 5) is kept and returned.
        SharedPreferences businessPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        syncMin =businessPref.getLong("syncMin", syncMin);
        return syncMin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Database call
         */
        connectionDetector = new ConnectionDetector(getApplicationContext());
        dbHelper = new DbHelper(getBaseContext());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // Get an instance of the Android account manager
        mAccountManager = AccountManager.get(this);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor=sharedpreferences.edit();

        if (!accountCreated) {
            createDemoAccount();
        }
        scheduleSync();
        // Allows file:// URIs to be shared without a FileUriExposedException
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Permissions are requested before the tracker is built, but the request is asynchronous,
        // so GPSTracker may start before the user grants location access.
        _initPermission();
        gpsTracker=new GPSTracker(this);
        _loadActionBar();
       }
    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume; unregistering a receiver that was not registered throws
        // IllegalArgumentException.
        unregisterReceiver(syncStaredReceiver);
        unregisterReceiver(syncFinishedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are active only while the activity is in the foreground.
        this.registerReceiver(this.syncStaredReceiver, new IntentFilter("SyncStarted") );
        this.registerReceiver(this.syncFinishedReceiver, new IntentFilter("SyncFinished"));
    }

    @Override
    public void onDestroy() {
        // Closes the helper and with it the dbReader and dbWriter handles opened in onCreate.
        dbHelper.close();
        super.onDestroy();
    }
    /**
     * Both receivers have empty handlers, so the broadcasts currently cause no screen change.
     */
    private BroadcastReceiver syncStaredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
}
