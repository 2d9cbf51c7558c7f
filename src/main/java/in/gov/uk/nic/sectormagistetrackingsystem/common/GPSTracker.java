package in.gov.uk.nic.sectormagistetrackingsystem.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import in.gov.uk.nic.sectormagistetrackingsystem.R;

/**
 * Holds the device's latest location fix: seeded from the last known GPS, then network, location and kept
 * current by updates from those providers. Without location permission it holds no fix.
 */
public class GPSTracker implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private Location location;
    /** "GPS" when the fix came from the GPS provider, else "SGPS". */
    public String isGPSorSGPS = "GPS";

    public GPSTracker(Context context) {
        this.context = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : PROVIDERS) {
                if (location == null) {
                    setLocation(locationManager.getLastKnownLocation(provider));
                }
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException ignored) {
            // Location permission is not granted (yet): no fix.
        }
    }

    private void setLocation(Location fix) {
        if (fix != null) {
            location = fix;
            isGPSorSGPS = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? "GPS" : "SGPS";
        }
    }

    public Location getLocation() {
        return location;
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Asks the user to turn location on; OK opens the location settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(context.getString(R.string.unable_to_get_location))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNegativeButton(context.getString(R.string.cancel), null).show();
    }

    @Override
    public void onLocationChanged(Location fix) {
        setLocation(fix);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
