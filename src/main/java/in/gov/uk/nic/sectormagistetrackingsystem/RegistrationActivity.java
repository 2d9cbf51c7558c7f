/*
 * Registers this device with a sync server and then opens MainActivity. onCreate wires the views,
 * a ConnectionDetector, a GPSTracker and the "MyPrefs" editor, requests runtime permissions and,
 * after a one-second delay, shows the IMEI and current position. A Submit tap checks connectivity
 * and a location fix, then starts SendSyncData, which builds a comma-separated record on a
 * background thread, Base64-encodes it onto the sync_url resource and sends it as a GET through
 * getResponse. On a success status the returned profile is committed under the key constants;
 * onPostExecute then notifies through NotifySync and opens MainActivity, or else toasts the
 * returned text.
 */
package in.gov.uk.nic.sectormagistetrackingsystem;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.uk.nic.sectormagistetrackingsystem.common.ConnectionDetector;
import in.gov.uk.nic.sectormagistetrackingsystem.common.GPSTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {
    protected ConnectionDetector connectionDetector;
    protected GPSTracker gpsTracker;
    Button btnSubmit;
    TextView imeiTextView, gpsNotification;
    /**
     * Source label sent as the seventh field of the sync record; the Submit handler copies it from
     * gpsTracker.isGPSorSGPS just before each sync, so the "GPS" default applies only until then.
     */
    public String isGPSorSGPS = "GPS";
    /**
     * Preference file name; SpashActivity reads the same "MyPrefs" file and "imei" key, and a
     * non-empty stored imei there skips registration, so the two classes must keep these values
     * equal.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    /**
     * HTTP status of the latest getResponse call; it is set before the body is read and checked by
     * doInBackground straight after, on the same background thread.
     */
    protected int statusCode;
    /**
     * Preference keys for the profile stored on a successful sync; the BoothName and VechileNumber
     * constants equal the server's JSON field names "Booth_Code" and "Vehicle_No".
     */
    public static final String IMEI = "imei",Name="Name",MobileNo="MobileNo",Designation="Designation",ACName="ACName",District="District",
    ZoneName="ZoneName",SectorName="SectorName",Type="Type",BoothName="Booth_Code",VechileNumber="Vehicle_No",LastSync="LastSync";
    /**
     * Filled by doInBackground from the JSON "Status" and "Message" fields and read by
     * onPostExecute on the UI thread once the task has finished.
     */
    private String status = "", statusMessage = "";

    /**
     * Posts or replaces one high-priority notification titled notify with text content; tapping it
     * opens MainActivity on top of its declared parent stack and dismisses the notification.
     */
    private void NotifySync(String notify,String content) {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = null;
        // Audio attributes exist only from Lollipop on; below that they stay null, and the channel
        // that uses them is built only on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, updating
        // it rather than creating a second one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // From O on, a notification needs a channel and takes its lights, vibration and sound from
        // it; the builder's setSound and setVibrate apply only below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_02", "my_channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(notificationSound, audioAttributes);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // setOnlyAlertOnce makes a repeat notify with the same id update the shown notification
        // silently instead of sounding and vibrating again.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_02").setOnlyAlertOnce(true).setSmallIcon(android.R.drawable.stat_sys_upload_done).setContentTitle(notify).setVibrate(new long[]{1000, 1000, 1000, 1000, 1000}).setSound(notificationSound).setContentText(content);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        if (notificationManager != null) {
            // The fixed id 234 means each sync replaces the previous notification rather than
            // adding another.
            notificationManager.notify(234, notificationBuilder.build());
        }
    }

    /**
     * Reads the whole stream line by line, ending every line with '\n', so "a\r\nb" becomes
     * "a\nb\n"; an IOException mid-read is only logged and the text read so far is returned, and
     * the stream is closed in every case.
     */
    private String _convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Performs a blocking GET and returns the body, or "Error " plus the exception message on any
     * failure. For a 4xx or 5xx reply getInputStream throws after statusCode has been set, so the
     * caller sees the real code alongside an "Error" string.
     */
    private String getResponse(String urlString) {
        String response = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            statusCode = urlConnection.getResponseCode();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            response = _convertStreamToString(in);
        } catch (MalformedURLException e) {
            response = "Error " + e.getMessage();
        } catch (ProtocolException e) {
            response = "Error " + e.getMessage();
        } catch (IOException e) {
            response = "Error " + e.getMessage();
        } catch (Exception e) {
            response = "Error " + e.getMessage();
        }
        return response;
    }

    /**
     * One-shot AsyncTask for a single registration attempt: the constructor normalises the inputs
     * on the calling thread, doInBackground contacts the server and writes preferences, and
     * onPostExecute reacts on the UI thread. An AsyncTask runs only once, so each tap builds a new
     * instance.
     */
    class SendSyncData extends AsyncTask<Void, Void, String> {
        String imei, longitude, lantitude, accuracy, syncDateTime;

        public SendSyncData(String imei, String longitude, String lantitude, String accuracy) {
            this.imei = imei;
            // Keeps at most seven characters of each coordinate string, sign and point included:
            // "78.03214567" becomes "78.0321" and "-122.4194155" becomes "-122.41".
            if (longitude.length() > 7)
                this.longitude = longitude.substring(0, 7);
            else
                this.longitude = longitude;
            if (lantitude.length() > 7)
                this.lantitude = lantitude.substring(0, 7);
            else
                this.lantitude = lantitude;
            // Accuracy is truncated toward zero to whole metres, e.g. "12.7" gives "12"; a
            // non-numeric string throws NumberFormatException here, on the calling thread.
            this.accuracy = "" + (int) Double.parseDouble(accuracy);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Local time as "yyyy-MM-dd HH:mm:ss"; the English locale keeps the digits ASCII whatever
         * the device language.
         */
        protected String currentDate() {
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            return format1.format(date) + " " + sdf.format(date);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                syncDateTime = currentDate();
                // Field order is longitude, latitude, accuracy, date-time, imei, the literal L,
                // the source label and the literal v1.1; e.g. longitude 78.0321, latitude 30.3165
                // and accuracy 12 give a record starting "78.0321,30.3165,12,".
                String syncData = longitude + "," + lantitude + "," + accuracy + "," + syncDateTime + "," + imei + ",L,"+isGPSorSGPS+",v1.1";
                // NO_WRAP keeps the Base64 text free of line breaks so it appends to the URL as
                // one piece.
                String url = getString(R.string.sync_url) + Base64.encodeToString(syncData.getBytes(), Base64.NO_WRAP);
                String jsonresponse = getResponse(url);
                // Only a 200 reply is parsed; any other code yields the server_not_reponding
                // message.
                if (statusCode == 200) {
                    JSONObject jObject = new JSONObject(jsonresponse);
                    statusMessage = jObject.getString("Message");
                    status = jObject.getString("Status");
                    // Any Status containing an "s" in either case counts as success here. A
                    // missing profile field makes getString throw, jumping to the catch below
                    // before commit is reached; otherwise commit writes synchronously, so the
                    // profile is stored before onPostExecute runs.
                    if (status.toLowerCase().contains("s")) {
                        editor.putString(IMEI, imei);
                        editor.putString(Name, jObject.getString("Name"));
                        editor.putString(MobileNo, jObject.getString("MobileNo"));
                        editor.putString(Designation, jObject.getString("Designation"));
                        editor.putString(Name, jObject.getString("Name"));
                        editor.putString(ACName, jObject.getString("ACName"));
                        editor.putString(District, jObject.getString("District"));
                        editor.putString(ZoneName, jObject.getString("ZoneName"));
                        editor.putString(SectorName, jObject.getString("SectorName"));
                        editor.putString(Type, jObject.getString("Type"));
                        editor.putString(BoothName, jObject.getString("Booth_Code"));
                        editor.putString(VechileNumber, jObject.getString("Vehicle_No"));
                        editor.putString(LastSync, syncDateTime);
                        editor.commit();
                        return status;
                    } else {
                        return statusMessage;
                    }
                } else {
                    return getString(R.string.server_not_reponding);
                }
            } catch (Exception e) {
                return "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // Navigates only when the result is exactly one character, "s" or "S"; a longer Status
            // such as "Success", or any message, is shown as a toast instead.
            if (result.length() == 1 && result.toLowerCase().contains("s")) {
                // Title carries the stored sync time and the body the server's message.
                NotifySync(getString(R.string.last_sync) + " " + syncDateTime, statusMessage);
                Toast.makeText(getApplicationContext(), getString(R.string.success_register), Toast.LENGTH_LONG).show();
                Intent mainIntent = new Intent();
                mainIntent.setClass(getApplicationContext(), MainActivity.class);
                startActivity(mainIntent);
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Collects each listed permission not yet held and asks for all of them in one dialog with
     * request code 11; nothing is asked when the list is empty. Install-time permissions such as
     * INTERNET and ACCESS_NETWORK_STATE report granted and so are not added. Any exception is
     * shown as a toast.
     */
    protected void _initPermission() {
        try {
            int MY_PERMISSIONS_REQUEST = 11;
            List<String> permissionsList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.INTERNET);
            }
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
            }

            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.GET_ACCOUNTS);
            }
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.READ_SYNC_STATS) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.READ_SYNC_STATS);
            }
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.READ_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.READ_SYNC_SETTINGS);
            }
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.WRITE_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.WRITE_SYNC_SETTINGS);
            }
            if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.READ_PHONE_STATE);
            }
            if (!permissionsList.isEmpty()) {
                ActivityCompat.requestPermissions(RegistrationActivity.this, permissionsList.toArray(new String[permissionsList.size()]), MY_PERMISSIONS_REQUEST);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error ::" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the logo on a header background, with title and subtitle rendered from HTML as bold
     * coloured text led by a non-breaking space.
     */
    protected void _loadActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));

        mActionBar.setTitle(Html.fromHtml("<center><font color='#0D4C88'><b>&nbsp;"+getResources().getString(R.string.app_name)+"</b></font></center>"));
        mActionBar.setSubtitle(Html.fromHtml("<center><font color='#0D4C88'><b>&nbsp;"+getResources().getString(R.string.sub_title)+"</b></font></center>"));
        
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowCustomEnabled(true);

    }

    @Override
    public void onBackPressed() {
        // Confirms exit: OK launches the home screen in a new task and finishes this activity,
        // Cancel only closes the dialog. The second setIcon call replaces the first.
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
     * Returns the device id, or an empty string. On O and later a missing READ_PHONE_STATE grant
     * starts a request, but the request is asynchronous, so getImei runs at once; any exception it
     * throws is swallowed and "" is returned until a later call after the grant. Before O
     * getDeviceId is used.
     */
    protected String getImeiNumber() {
        String IMEINumber = "";
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ActivityCompat.checkSelfPermission(RegistrationActivity.this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    int MY_PERMISSIONS_REQUEST = 11;
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST);
                }
                IMEINumber = telephonyManager.getImei();
            } else {
                IMEINumber = telephonyManager.getDeviceId();
            }

        } catch (Exception ignored) {
        }
        return IMEINumber;
    }


    /**
     * Sets the IMEI text at once while the view is still hidden, then, if GPSTracker can get a
     * location, waits 1000 ms before showing the position as longitude,latitude and revealing the
     * IMEI, read again in case the phone-state grant arrived meanwhile. Otherwise GPSTracker's
     * settings alert is shown.
     */
    protected void loadGPS() {
        try {
            imeiTextView.setText(getString(R.string.imei) + " " + getImeiNumber());
            if (gpsTracker.canGetLocation()) {
                // Created on the main thread, so the delayed runnable also runs there and may
                // touch the views.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gpsTracker.getLocation() != null) {
                            gpsNotification.setVisibility(View.VISIBLE);
                            gpsNotification.setText(getString(R.string.current_geo_location) + " " + gpsTracker.getLocation().getLongitude() + "," + gpsTracker.getLocation().getLatitude());
                        }
                        imeiTextView.setVisibility(View.VISIBLE);
                        imeiTextView.setText(getString(R.string.imei) + " " + getImeiNumber());
                    }
                }, 1000);
            } else {
                gpsTracker.showSettingsAlert();
            }
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }
    }

    /**
     * Order matters: the views and gpsTracker must exist before loadGPS and the click handler use
     * them, and editor, assigned last, is still set before any tap can start SendSyncData, which
     * writes through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        connectionDetector = new ConnectionDetector(getApplicationContext());
        btnSubmit = (Button) findViewById(R.id.button);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        gpsTracker = new GPSTracker(RegistrationActivity.this);
        gpsNotification = (TextView) findViewById(R.id.gpsNotification);
        gpsNotification.setVisibility(View.GONE);
        imeiTextView = (TextView) findViewById(R.id.imeiTextView);
        imeiTextView.setVisibility(View.GONE);


        // Starts a sync only when the network is reachable and GPSTracker has a fix; each failed
        // check shows its own toast.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionDetector.isConnectingToInternet()) {
                    if (gpsTracker.getLocation() != null) {
                        // Copied here so the record sent names the source of this fix.
                        isGPSorSGPS=gpsTracker.isGPSorSGPS;
                        // Longitude, then latitude, in SendSyncData's constructor order.
                        // The fourth value is the fix accuracy in metres.
                        final SendSyncData sd = new SendSyncData(getImeiNumber(), String.valueOf(gpsTracker.getLocation().getLongitude()), String.valueOf(gpsTracker.getLocation().getLatitude()), String.valueOf(gpsTracker.getLocation().getAccuracy()));
                        sd.execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.unable_to_get_location), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_check_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        _initPermission();
        _loadActionBar();
        loadGPS();
        editor = sharedpreferences.edit();
        // permitAll relaxes StrictMode so disk and network calls on the main thread are allowed;
        // the sync itself still runs on SendSyncData's background thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }
}
