package in.gov.uk.nic.sectormagistetrackingsystem.br;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import in.gov.uk.nic.sectormagistetrackingsystem.R;

/**
 * Fired by MainActivity's alarm: asks for an immediate sync of the app's account.
 */
public class SyncBR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Account account = new Account(context.getString(R.string.account_phone_name), context.getString(R.string.auth_type));
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, context.getString(R.string.content_authority), extras);
    }
}
