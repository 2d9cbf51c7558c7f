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
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
