/*
 * Stand-in for the support library's shrunk ActivityCompat (android.support.v4.app.a): hands on to
 * support-compat's ActivityCompat.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class a {
    /** The permission check. */
    public static int a(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission);
    }

    /** The permission request. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
