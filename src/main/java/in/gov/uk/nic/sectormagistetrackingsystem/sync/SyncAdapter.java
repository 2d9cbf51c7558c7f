/*
 * Reports the device's location to a server whenever the sync framework runs this adapter.
 * onPerformSync hands off to startAutoSync, which reads a fix from GPSTracker and starts a
 * SendSyncData task with the IMEI, coordinates and accuracy. The task packs these into one
 * comma-separated line, Base64-encodes it onto the sync URL, sends it by HTTP GET and writes the
 * profile fields from the JSON reply into the MyPrefs preferences. Latitude, longitude and
 * accuracy are shared fields: LocationManager callbacks update all three, and startAutoSync
 * overwrites latitude and longitude just before sending.
 */
package in.gov.uk.nic.sectormagistetrackingsystem.sync;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import in.gov.uk.nic.sectormagistetrackingsystem.MainActivity;
import in.gov.uk.nic.sectormagistetrackingsystem.R;
import in.gov.uk.nic.sectormagistetrackingsystem.common.AESHelper;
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

public class SyncAdapter extends AbstractThreadedSyncAdapter implements LocationListener {

    /**
     * Keys for the MyPrefs preferences that doInBackground fills from the server reply; the values
     * of BoothName and VechileNumber are also the JSON field names read for them.
     */
    public static final String BoothName = "Booth_Code";
    public static final String VechileNumber = "Vehicle_No";
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Phone = "phoneKey";
    public static final String Designation = "Designation";
    public static final String MobileNo = "MobileNo";
    public static final String Type = "Type";
    public static final String Name = "Name";
    public static final String ACName = "ACName";
    public static final String District = "District";
    public static final String ZoneName = "ZoneName";
    public static final String SectorName = "SectorName";
    public static final String IMEI = "imei";
    public static final String LastSync = "LastSync";
    /**
     * Broadcast actions that onPerformSync sends, in started-then-finished order.
     */
    public static final String SYNC_FINISHED = "SyncFinished";
    public static final String SYNC_STARTED = "SyncStarted";
    public static final String SERVER_NOT_RESPOND = "Server not responding";
    /**
     * Seventh field of the uploaded line; startAutoSync copies it from gpsTracker before each
     * upload.
     */
    public String isGPSorSGPS = "GPS";
    /**
     * Written by getResponse and read right afterwards by doInBackground, so the HTTP status
     * travels through this field rather than through the return value.
     */
    protected int statusCode;
    protected double CLongitude = 0;
    protected double CLatitude = 0;
    /**
     * Only onLocationChanged sets this, so it stays 0 until the GPS provider delivers a fix.
     */
    protected double CAccuracy = 0;
    ContentResolver mContentResolver;
    String phoneNumber = null;
    Context context;
    GPSTracker gpsTracker;
    SharedPreferences sharedpreferences;
    ConnectionDetector connectionDetector;
    SharedPreferences.Editor editor;
    private String status = "";
    private String statusMessage = "";
    protected LocationManager locationManager;

    @SuppressLint("MissingPermission")
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        mContentResolver = context.getContentResolver();
        connectionDetector = new ConnectionDetector(context);
        // The same preferences file and editor are used later by doInBackground to store the
        // server reply.
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();


        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Permission is requested only when both location permissions are missing and the context
        // is an Activity; with any other context nothing is requested.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            List<String> permissionsNeeded = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!permissionsNeeded.isEmpty() && context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 11);
            }
        }
        gpsTracker = new GPSTracker(context);
        try {
            // Zero minimum time and distance ask for every fix from the GPS provider, each of
            // which reaches onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException ignored) {
            // Location permission is not granted (yet): no updates, and CAccuracy stays 0.
        }
        phoneNumber = sharedpreferences.getString(Phone, "");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Lifts StrictMode's checks, including its check on network use, for the thread that
            // builds the adapter.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }


    @Override
    public void onPerformSync(Account account, Bundle pExtras, String pAuthority, ContentProviderClient pProvider, SyncResult pSyncResult) {

        // Both broadcasts go out right away, before the upload that startAutoSync starts in the
        // background; startAutoSync runs whether or not the device is online.
        if (connectionDetector.isConnectingToInternet()) {
            Intent i = new Intent(SYNC_STARTED);
            context.sendBroadcast(i);
            i = new Intent(SYNC_FINISHED);
            context.sendBroadcast(i);
        }
        startAutoSync();
    }

    /**
     * Shows a high-priority notification with sound and vibration; tapping it opens MainActivity
     * on top of its parent stack.
     */
    private void NotifySync(String title, String text) {
        NotificationCompat.Builder b;
        AudioAttributes audioAttributes = null;
        String CHANNEL_ID = "my_channel_02";// The id of the channel.
        CharSequence name = "my_channel";// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(title).setVibrate(new long[]{1000, 1000, 1000, 1000, 1000}).setSound(sound)
                .setContentText(text);
        Intent CIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(CIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // From Android O on, a notification is shown only through a channel, so the channel is
        // registered here before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setSound(sound, audioAttributes);
            mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            mNotificationManager.createNotificationChannel(mChannel);
        }
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setContentIntent(resultPendingIntent);
        Notification notification = b.build();
        if (mNotificationManager != null) {
            // The fixed id means each new notification replaces the one shown before it.
            mNotificationManager.notify(234, notification);
        }
    }

    /**
     * Reads the stream line by line and ends every line with '\n', the last one too. If a read
     * fails, it returns the text read so far, and the stream is closed in every case.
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
     * Returns the response body, or "Error " plus the exception message. For a status such as 404,
     * statusCode is already 404 when getInputStream throws, so the error text comes back and
     * doInBackground takes its non-200 branch.
     */
    private String getResponse(String url) {
        String resultStringData = null;
        HttpURLConnection conn;
        InputStream responseStream;
        try {
            URL myurl;
            myurl = new URL(url);
            conn = (HttpURLConnection) myurl.openConnection();

            conn.setRequestMethod("GET");
            statusCode = conn.getResponseCode();

            responseStream = new BufferedInputStream(conn.getInputStream());
            resultStringData = _convertStreamToString(responseStream);
        } catch (MalformedURLException e) {
            resultStringData = "Error " + e.getMessage();
        } catch (ProtocolException e) {
            resultStringData = "Error " + e.getMessage();
        } catch (IOException e) {
            resultStringData = "Error " + e.getMessage();
        } catch (Exception e) {
            resultStringData = "Error " + e.getMessage();
        }
        return resultStringData;
    }

    protected String AESEncryption(String msg) {
        String encodedBytes = "";
        byte[] keyBytes = null;
        byte[] iv = null;
        try {
            keyBytes = context.getResources().getString(R.string.AES_encryption_key).getBytes("UTF-8");
            iv = new byte[]{
                    0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0
            };
            byte[] bytesEncripted = AESHelper.encrypt(iv, keyBytes, msg.getBytes("UTF-8"));
            encodedBytes = Base64.encodeToString(bytesEncripted, Base64.DEFAULT);

        } catch (Exception e) {
        }
        return encodedBytes;
    }

    /**
     * Runs one upload off the caller's thread. The constructor trims the coordinates and accuracy
     * to the form that is sent.
     */
    class SendSyncData extends AsyncTask<Void, Void, String> {
        String lantitude;
        String longitude;
        String imei;
        String accuracy;
        String syncDateTime;

        public SendSyncData(String imei, String longitude, String lantitude,
                            String accuracy) {
            this.imei = imei;
            // Keeps at most 7 characters, counting the sign and the dot: "30.316494" becomes
            // "30.3164" and "-12.3456789" becomes "-12.345".
            if (lantitude.length() > 7) {
                this.lantitude = lantitude.substring(0, 7);
            } else {
                this.lantitude = lantitude;
            }

            if (longitude.length() > 7) {
                this.longitude = longitude.substring(0, 7);
            } else {
                this.longitude = longitude;
            }
            // Drops the fraction by casting: "12.8" gives "12" and "0.0" gives "0". A non-numeric
            // string throws NumberFormatException in the constructor, on the calling thread.
            this.accuracy = "" + (int) Double.parseDouble(accuracy);
        }

        /**
         * Device-local time as "yyyy-MM-dd HH:mm:ss". The English locale keeps the digits ASCII
         * whatever the device language.
         */
        protected String currentDate() {
            // get current date time with Date()
            Date c = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            return simpleDateFormat.format(c) + " " + simpleDateFormat2.format(c);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String mergeDataLine;
            String data, encoistring;
            try {
                syncDateTime = currentDate();
                // Field order: longitude, latitude, accuracy, timestamp, IMEI, the letter L, the
                // location source flag and the version tag. NO_WRAP keeps the Base64 on one line
                // so it can sit at the end of the URL.
                mergeDataLine = longitude + "," + lantitude + "," + accuracy + "," + syncDateTime + "," + imei + "," + "L" + "," + isGPSorSGPS + "," + "v1.1";
                byte[] encData = mergeDataLine.getBytes();
                encoistring = Base64.encodeToString(encData, Base64.NO_WRAP);
                data = "" + context.getString(R.string.sync_url) + encoistring;
                String re = getResponse(data);
                // With status 200, a reply without any one of the keys read below makes getString
                // throw JSONException. The catch then returns "Error …", and commit is not reached
                // in this call.
                if (statusCode == 200) {
                    JSONObject jObj = new JSONObject(re);
                    statusMessage = jObj.getString("Message");
                    status = jObj.getString("Status");
                    editor.putString(IMEI,imei);

                    editor.putString(Name,jObj.getString("Name"));
                    editor.putString(MobileNo,jObj.getString("MobileNo"));
                    editor.putString(Designation,jObj.getString("Designation"));

                    editor.putString(Name,jObj.getString("Name"));
                    editor.putString(ACName,jObj.getString("ACName"));
                    editor.putString(District,jObj.getString("District"));
                    editor.putString(ZoneName,jObj.getString("ZoneName"));
                    editor.putString(SectorName,jObj.getString("SectorName"));
                    editor.putString(Type,jObj.getString("Type"));
                    editor.putString(BoothName,jObj.getString("Booth_Code"));
                    editor.putString(VechileNumber,jObj.getString("Vehicle_No"));
                    // Records the timestamp of this upload, which is the one that was just sent in
                    // the data line.
                    editor.putString(LastSync,syncDateTime);
                    editor.commit();

                    return status;
                } else {
                    // Any status other than 200 gives the localized "server not responding" text
                    // instead of the body.
                    return context.getString(R.string.server_not_reponding);
                }
            } catch (Exception e) {
                data = "Error " + e.getMessage();
            }
            // Reached only through the catch, so data holds the error text here.
            return data;
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {


        }

    }

    /**
     * Uses getImei from Android O on and getDeviceId below it.
     */
    protected String getImeiNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imeiNumber = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // requestPermissions does not wait for the user to answer, so getImei runs
                // straight away; if the permission is still missing, it throws and the catch
                // supplies the stored value.
                if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) && context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
                }
                imeiNumber = telephonyManager.getImei();
            } else {
                imeiNumber = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            // Unreadable (no phone state permission): the IMEI that registration stored.
            imeiNumber = sharedpreferences.getString(IMEI, "");
        }
        return imeiNumber;
    }

    /**
     * Every GPS fix overwrites all three shared fields; the next startAutoSync reads CAccuracy
     * from here.
     */
    @Override
    public void onLocationChanged(Location location) {
        CLatitude = location.getLatitude();
        CLongitude = location.getLongitude();
        CAccuracy = location.getAccuracy();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Status, enable and disable events are only logged; they don't change the stored
        // location.
        Log.d("Latitude", "status");
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d("Latitude", "enable");

    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d("Latitude", "disable");

    }

    /**
     * When gpsTracker cannot give a location, nothing is sent and no notification is shown. When
     * offline, only the check-internet notification appears. Coordinates are passed as
     * Double.toString text, e.g. "30.316494", which SendSyncData then trims.
     */
    private void startAutoSync() {
        if (gpsTracker.canGetLocation()) {
            CLatitude = gpsTracker.getLocation().getLatitude();
            CLongitude = gpsTracker.getLocation().getLongitude();

            if (connectionDetector.isConnectingToInternet()) {
                isGPSorSGPS = gpsTracker.isGPSorSGPS;
                SendSyncData backgroundSync = new SendSyncData(getImeiNumber(), "" + CLongitude, "" + CLatitude, "" + CAccuracy);
                backgroundSync.execute();
            } else {
                NotifySync(context.getString(R.string.app_name), context.getString(R.string.please_check_internet_connection));
            }
        }
    }
}
