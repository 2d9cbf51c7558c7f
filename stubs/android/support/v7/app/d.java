/*
 * Stand-in for the support library's shrunk AppCompatActivity (android.support.v7.app.d), the base of the
 * app's screens. AppCompat's own activity needs its AAR resources merged, so this is the framework's
 * Activity, with the one member that the screens call.
 */
package android.support.v7.app;

import android.app.Activity;

public class d extends Activity {
    public a getSupportActionBar() {
        return new a(getActionBar());
    }
}
