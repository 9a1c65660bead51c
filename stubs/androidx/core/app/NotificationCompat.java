// Stand-in for androidx.core's NotificationCompat, which is served only as an AAR without the short
// member names the app calls. Builder hands each call on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** From O, a builder whose notification is posted to the given channel. */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** The time shown with the notification. */
        public Builder s(long when) {
            builder.setWhen(when);
            return this;
        }

        /** The intent sent when the notification is tapped. */
        public Builder h(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** The title. */
        public Builder j(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The small icon. */
        public Builder p(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The text. */
        public Builder r(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** The sub text. */
        public Builder i(CharSequence subText) {
            builder.setSubText(subText);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }
}
