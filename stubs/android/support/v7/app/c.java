/*
 * Stand-in for the support library's shrunk AlertDialog (android.support.v7.app.c) and its builder c.a:
 * hands on to the framework's AlertDialog.Builder, with the members that the app calls.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The icon. */
        public a a(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        /** The title. */
        public a a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** The message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** A negative button that only dismisses the dialog. */
        public a c(CharSequence text) {
            builder.setNegativeButton(text, null);
            return this;
        }

        /** Shows the dialog. */
        public AlertDialog b() {
            return builder.show();
        }
    }
}
