package in.gov.uk.nic.sectormagistetrackingsystem.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the sync framework binds to run SyncAdapter.
 */
public class SyncService extends Service {
    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public void onDestroy() {
        // The adapter's and its GPSTracker's location updates end with the service.
        syncAdapter.locationManager.removeUpdates(syncAdapter);
        syncAdapter.locationManager.removeUpdates(syncAdapter.gpsTracker);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
