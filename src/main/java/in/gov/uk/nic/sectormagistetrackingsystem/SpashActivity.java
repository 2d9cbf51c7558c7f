/*
 * Splash and entry screen that routes by registration state. onCreate reads the "imei" value from
 * the "MyPrefs" file that RegistrationActivity fills; when one is stored the agree button is
 * hidden and a background thread opens MainActivity after _splashTime milliseconds, otherwise a
 * tap on the button leads to RegistrationActivity. It also requests location, network and storage
 * permissions and styles the action bar. onDestroy interrupts the splash thread so a closed screen
 * does not go on to MainActivity.
 */
package in.gov.uk.nic.sectormagistetrackingsystem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SpashActivity extends AppCompatActivity {
    /**
     * Splash delay in milliseconds; 5000 is five seconds.
     */
    protected int _splashTime = 5000;
    Button agreeBtn;
    /**
     * Read once in onCreate; the agree button's handler uses this copy, not a fresh preference
     * read.
     */
    String IMEINumber = "";
    SharedPreferences sharedpreferences;
    /**
     * Must match RegistrationActivity's MyPREFERENCES and IMEI values for a finished registration
     * to be seen here.
     */
    public static final String MyPREFERENCES = "MyPrefs", IMEI = "imei";


    /**
     * Same pattern as the registration screen with a shorter list: permissions not yet granted are
     * requested together with code 11, nothing is asked when all are held, and exceptions become a
     * toast.
     */
    protected void _initPermission() {
        try {
            int MY_PERMISSIONS_REQUEST = 11;
            List<String> permissionsList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(SpashActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(SpashActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(SpashActivity.this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.INTERNET);
            }
            if (ActivityCompat.checkSelfPermission(SpashActivity.this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (ActivityCompat.checkSelfPermission(SpashActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissionsList.isEmpty()) {
                ActivityCompat.requestPermissions(SpashActivity.this, permissionsList.toArray(new String[permissionsList.size()]), MY_PERMISSIONS_REQUEST);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error ::" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    protected void _loadActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));

        mActionBar.setSubtitle(Html.fromHtml("<center><font color='#0D4C88'><b>&nbsp;"+getResources().getString(R.string.sub_title)+"</b></font></center>"));
        mActionBar.setTitle(Html.fromHtml("<center><font color='#0D4C88'><b>&nbsp;"+getResources().getString(R.string.app_name)+"</b></font></center>"));
        
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowCustomEnabled(true);

    }

    /**
     * Same exit dialog as RegistrationActivity: OK goes to the home screen and finishes, Cancel
     * dismisses.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.r_u_sure_exit_application)).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                finish();
            }
        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Set only when an imei is stored and null otherwise, which is why onDestroy checks it.
     */
    private Thread splashTread;

    @Override
    protected void onDestroy() {
        if (splashTread != null) {
            splashTread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spash);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        IMEINumber = sharedpreferences.getString(IMEI, "");
        agreeBtn = (Button) findViewById(R.id.agreeBtn);
        // A registered device skips the button and continues on its own.
        if (IMEINumber.length() > 0) {
            agreeBtn.setVisibility(View.GONE);
            splashTread = new Thread() {
                @Override
                public void run() {
                    try {
                        // wait must hold the monitor of the object it is called on or it throws
                        // IllegalMonitorStateException; nothing calls notify, so this waits the
                        // full _splashTime unless interrupted.
                        synchronized (this) {
                            wait(_splashTime);
                        }

                        // onDestroy interrupts the wait, and then nothing opens.
                        finish();
                        Intent mainIntent = new Intent();
                        mainIntent.setClass(SpashActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                    } catch (InterruptedException e) {
                    }
                }
            };
            splashTread.start();

        }
        // The button is visible only when IMEINumber is empty, so a tap opens
        // RegistrationActivity; the MainActivity branch applies to a non-empty value.
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent();

                if (IMEINumber.length() == 0) {
                    mainIntent.setClass(SpashActivity.this, RegistrationActivity.class);
                } else {
                    mainIntent.setClass(SpashActivity.this, MainActivity.class);
                }
                startActivity(mainIntent);
            }
        });
        _initPermission();
        _loadActionBar();
    }
}
