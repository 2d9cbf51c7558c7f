/*
 * Home screen that shows the officer profile stored in "MyPrefs", the current GPS position and the
 * device IMEI. onCreate opens RegistrationActivity when no IMEI is saved, arms a repeating alarm
 * that broadcasts to SyncBR, binds the views and fills them through loadData. The rows shown
 * depend on the stored officer Type. Back press asks for confirmation before going to the home
 * screen.
 */
package in.gov.uk.nic.sectormagistetrackingsystem;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import in.gov.uk.nic.sectormagistetrackingsystem.br.SyncBR;
import in.gov.uk.nic.sectormagistetrackingsystem.common.ConnectionDetector;
import in.gov.uk.nic.sectormagistetrackingsystem.common.GPSTracker;

public class MainActivity extends BaseActivity {
    TextView NameTextView, DesignationTextView, MobileNoTextView, DistrictTextView, ACNameTextView,ZoneTextView,sectorTextView,vechileNumberTextView,boothTextView;
    TextView welcomeTextView,gpsNotification,imeiTextView,lastSyncTextView;
    String IMEINumber = "";

    PendingIntent pendingIntent;
    AlarmManager manager;
    View ZoneView,sectorView,vechileNumberView,boothView;

    /**
     * These three fields hide BaseActivity's fields of the same names; onCreate assigns this
     * class's copies, and super.onCreate has already set the base ones.
     */
    protected ConnectionDetector connectionDetector;

    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    public static final String IMEI = "imei";
    public static final String Name = "Name";
    public static final String Designation = "Designation";
    public static final String MobileNo = "MobileNo";
    public static final String District = "District";
    public static final String ACName = "ACName";
    public static final String ZoneName = "ZoneName";
    public static final String SectorName = "SectorName";
    /**
     * The constant names differ from the stored keys: VechileNumber reads "Vehicle_No" and
     * BoothName reads "Booth_Code".
     */
    public static final String VechileNumber = "Vehicle_No";
    public static final String BoothName = "Booth_Code";
    public static final String Type = "Type";
    public static final String LastSync = "LastSync";

    /**
     * Reorders a "Y-M-D T" value to "D-M-Y T", e.g. "a-b-c t" becomes "c-b-a t". An empty string
     * returns "". Non-empty input without a space or with fewer than three dash parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private String convertToDDMMYY(String input){
        String output="";
        if(input.length()>0){
            String dateTime[] = input.split(" ");
            String date[] = dateTime[0].split("-");
            output = date[2]+"-"+date[1]+"-"+date[0]+" "+dateTime[1];
        }
        return output;

    }
    private void loadData(){
        NameTextView.setText(getString(R.string.officer_name)+" "+sharedpreferences.getString(Name,""));
        DesignationTextView.setText(getString(R.string.designation)+" "+sharedpreferences.getString(Designation,""));
        MobileNoTextView.setText(getString(R.string.Mobile)+" "+sharedpreferences.getString(MobileNo,""));
        DistrictTextView.setText(getString(R.string.District)+" "+sharedpreferences.getString(District,""));
        ACNameTextView.setText(getString(R.string.ac_name)+" "+sharedpreferences.getString(ACName,""));
        lastSyncTextView.setText(getString(R.string.last_sync)+" "+convertToDDMMYY(sharedpreferences.getString(LastSync,"")));
        welcomeTextView.setText(getString(R.string.welcome)+" "+sharedpreferences.getString(Designation,""));


        // A missing Type defaults to "Zone". All optional rows are hidden first, then re-shown by
        // the checks below, which are not exclusive.
        String officerType = sharedpreferences.getString(Type,"Zone");
        ZoneTextView.setVisibility(View.GONE);
        sectorTextView.setVisibility(View.GONE);
        vechileNumberTextView.setVisibility(View.GONE);
        boothTextView.setVisibility(View.GONE);

        ZoneView.setVisibility(View.GONE);
        sectorView.setVisibility(View.GONE);
        vechileNumberView.setVisibility(View.GONE);
        boothView.setVisibility(View.GONE);

        if(officerType.toLowerCase().contains("zone")){
            ZoneTextView.setVisibility(View.VISIBLE);
            ZoneTextView.setText(getString(R.string.ZoneName)+" "+sharedpreferences.getString(ZoneName,""));
            ZoneView.setVisibility(View.VISIBLE);
        }
        // A sector officer also gets the zone row, set the same way as in the zone branch.
        if(officerType.toLowerCase().contains("sector")){
            ZoneTextView.setVisibility(View.VISIBLE);
            ZoneTextView.setText(getString(R.string.ZoneName)+" "+sharedpreferences.getString(ZoneName,""));
            ZoneView.setVisibility(View.VISIBLE);
            sectorTextView.setVisibility(View.VISIBLE);
            sectorTextView.setText(getString(R.string.SectorName)+" "+sharedpreferences.getString(SectorName,""));
            sectorView.setVisibility(View.VISIBLE);
        }
        // This is a substring match, so any type containing "po" anywhere shows the vehicle and
        // booth rows.
        if(officerType.toLowerCase().contains("po")){
            vechileNumberTextView.setVisibility(View.VISIBLE);
            vechileNumberTextView.setText(getString(R.string.vechile_number)+" "+sharedpreferences.getString(VechileNumber,""));
            vechileNumberView.setVisibility(View.VISIBLE);
            boothTextView.setVisibility(View.VISIBLE);
            boothTextView.setText(getString(R.string.booth_number)+" "+sharedpreferences.getString(BoothName,""));
            boothView.setVisibility(View.VISIBLE);
        }
    }
    protected void loadGPS() {
        if (gpsTracker.canGetLocation()) {
            // The read is delayed 1000 ms on the main thread, giving the tracker time to obtain a
            // fix. If location is unavailable, only the settings alert appears and the coordinates
            // stay 0.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CLatitude = gpsTracker.getLocation().getLatitude();
                    CLongitude = gpsTracker.getLocation().getLongitude();
                    gpsNotification.setVisibility(View.VISIBLE);
                    gpsNotification.setText(getString(R.string.current_geo_location)+" "+CLongitude + "(Longitude),"+ CLatitude + "(Latitude)");
                    imeiTextView.setVisibility(View.VISIBLE);
                    // getImeiNumber may return "", leaving only the label visible.
                    imeiTextView.setText(getString(R.string.imei)+" "+getImeiNumber());
                }
            }, 1000);
        } else{
            gpsTracker.showSettingsAlert();
        }
    }
    public void startAlarm() {
        manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires first at the current time and then every interval (300000 ms), even if
        // the device is asleep. pendingIntent must already be built, which onCreate does just
        // before calling this.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }
    /**
     *   Exit confirmation dialogue
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.r_u_sure_exit_application))
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the user to the launcher and then finishes this activity, instead
                        // of returning to the previous screen.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                }).setNegativeButton(getString(R.string.cancel), null).show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_main);

        connectionDetector = new ConnectionDetector(getApplicationContext());
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // Replaces the tracker that BaseActivity.onCreate created.
        gpsTracker = new GPSTracker(this);
        IMEINumber = sharedpreferences.getString(IMEI,"");
        gpsNotification = (TextView) findViewById(R.id.gpsNotification);
        gpsNotification.setVisibility(View.GONE);
        imeiTextView = (TextView) findViewById(R.id.imeiTextView);
        imeiTextView.setVisibility(View.GONE);
        // RegistrationActivity opens on top, but the rest of onCreate still runs with an empty
        // profile.
        if(IMEINumber.length()==0) {
            Intent i = new Intent();
            i.setClass(this, RegistrationActivity.class);
            startActivity(i);
        }
        // Request code 0 and flags 0; each alarm delivers a broadcast to SyncBR.
        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this,
                SyncBR.class), 0);
        // loadGPS's delayed task writes to gpsNotification and imeiTextView, which is why those
        // two are bound above, before this call.
        loadGPS();
        startAlarm();

        NameTextView = (TextView) findViewById(R.id.NameTextView);
        DesignationTextView = (TextView) findViewById(R.id.DesignationTextView);
        MobileNoTextView = (TextView) findViewById(R.id.MobileNoTextView);
        DistrictTextView = (TextView) findViewById(R.id.DistrictTextView);
        ACNameTextView = (TextView) findViewById(R.id.ACNameTextView);

        ZoneTextView = (TextView) findViewById(R.id.ZoneTextView);
        sectorTextView = (TextView) findViewById(R.id.sectorTextView);
        welcomeTextView = (TextView) findViewById(R.id.welcomeTextView);

        vechileNumberTextView = (TextView) findViewById(R.id.vechileNumberTextView);
        boothTextView = (TextView) findViewById(R.id.boothTextView);
        lastSyncTextView = (TextView) findViewById(R.id.lastSyncTextView);


        ZoneView = findViewById(R.id.ZoneView);
        sectorView = findViewById(R.id.sectorView);
        vechileNumberView = findViewById(R.id.vechileNumberView);
        boothView = findViewById(R.id.boothView);

        // Must run after every view above is bound, since it sets text and visibility on all of
        // them.
        loadData();
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, before the delayed GPS task, so the first text
        // shows "0.0(Longitude),0.0(Latitude)".
        imeiTextView.setText(getString(R.string.imei)+" "+getImeiNumber());
        gpsNotification.setText(getString(R.string.current_geo_location)+" "+CLongitude + "(Longitude),"+ CLatitude + "(Latitude)");

    }

}
