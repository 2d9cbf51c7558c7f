/*
 * Stand-in for the support library's shrunk NotificationCompat (android.support.v4.app.t) and its builder
 * t.b: hands on to support-compat's NotificationCompat.Builder. The public fields l (priority) and f
 * (content intent) are applied when e() builds the notification.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class t {
    public static class b {
        private final NotificationCompat.Builder builder;
        public int l;
        public PendingIntent f;

        public b(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        /** Alert only once. */
        public b c() {
            builder.setOnlyAlertOnce(true);
            return this;
        }

        /** The small icon. */
        public b a() {
            builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
            return this;
        }

        /** The title. */
        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public b a(long[] vibration) {
            builder.setVibrate(vibration);
            return this;
        }

        public b a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** The text. */
        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Auto-cancel. */
        public b b() {
            builder.setAutoCancel(true);
            return this;
        }

        /** Builds the notification. */
        public Notification e() {
            return builder.setPriority(l).setContentIntent(f).build();
        }
    }
}
