/*
 * Widget broadcast receiver that changes the ringer mode, then redraws the widget, posts the
 * status notification and sets the next timed alarm. A tap cycles through normal, vibrate and
 * silent, the three mode actions set one mode directly, and any other broadcast only refreshes.
 * After a change it reads the actual mode back. From Android O on it does the refresh itself;
 * older releases hand the refresh to WidgetUpdateService with an action naming that mode. Each
 * alarm it sets comes back here as one of those actions, so each timed change sets up the next.
 */
package com.misatix.android.muteit;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import app.resid.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MuteItWidget extends AppWidgetProvider {

    /**
     * ACTION_CLICK is the widget tap and cycles the mode; the other three each name a target mode
     * and also serve as the actions passed to WidgetUpdateService.
     */
    public static final String ACTION_CLICK = "ACTION_CLICK";
    public static final String VIBRATE_ONLY_ACTION = "com.misatix.android.muteit.VIBRATE_ONLY";
    public static final String MUTE_IT_ACTION = "com.misatix.android.muteit.MUTE_IT";
    public static final String RING_NORMAL_ACTION = "com.misatix.android.muteit.RING_NORMAL";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored before the wake lock is taken.
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        Log.d("MuteItWidget", String.format("onReceive(), intent: %s", action));

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while this work runs; it is released at the
        // end of the method.
        final PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        mWakeLock.acquire();

        // Speaker
        AudioManager mSpeaker = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // use ringer mode for coming action
        int ringerMode;
        // Only these four actions change the mode. Any other action, such as the ringer-mode
        // broadcast checked at the end, goes straight to the refresh below.
        if (action.equals(ACTION_CLICK) || action.equals(MUTE_IT_ACTION)
                || action.equals(VIBRATE_ONLY_ACTION) || action.equals(RING_NORMAL_ACTION)) {
            // A tap in normal goes to vibrate, a tap in vibrate goes to silent, and a tap in
            // silent falls to the else branch and returns to normal. VIBRATE_ONLY_ACTION,
            // MUTE_IT_ACTION and RING_NORMAL_ACTION pick vibrate, silent and normal whatever the
            // current mode.
            if ((action.equals(ACTION_CLICK) && mSpeaker.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                    || action.equals(VIBRATE_ONLY_ACTION))
                ringerMode = AudioManager.RINGER_MODE_VIBRATE;
            else if ((action.equals(ACTION_CLICK) && mSpeaker.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
                    || action.equals(MUTE_IT_ACTION))
                ringerMode = AudioManager.RINGER_MODE_SILENT;
            else
                ringerMode = AudioManager.RINGER_MODE_NORMAL;
            // All five streams are unmuted only for normal mode; vibrate and silent both mute
            // them.
            boolean enableSound = ringerMode == AudioManager.RINGER_MODE_NORMAL;

            try {
                mSpeaker.setRingerMode(ringerMode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // ADJUST_UNMUTE and ADJUST_MUTE exist from API 23, which is why older releases
                    // use setStreamMute instead.
                    mSpeaker.adjustStreamVolume(AudioManager.STREAM_SYSTEM, enableSound ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
                    mSpeaker.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, enableSound ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
                    mSpeaker.adjustStreamVolume(AudioManager.STREAM_ALARM, enableSound ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
                    mSpeaker.adjustStreamVolume(AudioManager.STREAM_RING, enableSound ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
                    mSpeaker.adjustStreamVolume(AudioManager.STREAM_MUSIC, enableSound ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
                } else {
                    mSpeaker.setStreamMute(AudioManager.STREAM_SYSTEM, !enableSound);
                    mSpeaker.setStreamMute(AudioManager.STREAM_NOTIFICATION, !enableSound);
                    mSpeaker.setStreamMute(AudioManager.STREAM_ALARM, !enableSound);
                    mSpeaker.setStreamMute(AudioManager.STREAM_RING, !enableSound);
                    mSpeaker.setStreamMute(AudioManager.STREAM_MUSIC, !enableSound);
                }
            } catch (Exception e) {
                // On any failure the user sees the error toast, and the refresh below still shows
                // the mode actually in force.
                Toast.makeText(context, context.getText(StringIds.muteErrorMessage), Toast.LENGTH_LONG).show();
            }
        }

        int soundState;
        // The mode is read again rather than taken from ringerMode, so the display matches the
        // system even when setting it failed or no change was asked for.
        switch (mSpeaker.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                soundState = 1;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                soundState = 2;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            default:
                soundState = 3;
                break;
        }
        // From here on, action names the current mode, not the received broadcast, which is why
        // the final check uses intent.getAction().
        action = RING_NORMAL_ACTION;
        switch (soundState) {
            case 1:
                action = VIBRATE_ONLY_ACTION;
                break;
            case 2:
                action = MUTE_IT_ACTION;
                break;
        }

        // From O on the refresh runs here. Below O it goes to WidgetUpdateService, which runs the
        // same steps without creating the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.widgetLayout);

            // Every broadcast built here uses request code 0; they stay separate because their
            // actions differ. This tap intent is set on both widget views below.
            PendingIntent oPendingIntentClick = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_CLICK, null, context, MuteItWidget.class), PendingIntent.FLAG_IMMUTABLE);

            Calendar rightNow = Calendar.getInstance();
            Calendar alarmTime = (Calendar) rightNow.clone();
            // Same keys and defaults as the settings screen.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean mute = prefs.getBoolean("useAutoMute", false);
            boolean unmute = prefs.getBoolean("useAutoUnMute", false);

            boolean scheduleAlarm = false;
            PendingIntent oAlarmIntent;

            // From O the system drops a notification without a channel. Creating an existing
            // channel again changes nothing.
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("muteit", context.getString(StringIds.appName), NotificationManager.IMPORTANCE_LOW));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "muteit");
            builder.s(System.currentTimeMillis());
            builder.h(oPendingIntentClick);
            builder.j(context.getString(StringIds.appName));
            // Each branch sets the widget icon for the current mode and passes that mode's
            // drawable and string resources to the builder.
            if (action.equals(MUTE_IT_ACTION)) {
                views.setImageViewResource(ViewIds.widgetIcon, DrawableIds.muteIcon);
                builder.p(DrawableIds.muteNotifyIcon);
                builder.r(context.getString(StringIds.muteText));
                builder.i(context.getString(StringIds.muteSubtitle));
            } else if (action.equals(VIBRATE_ONLY_ACTION)) {
                views.setImageViewResource(ViewIds.widgetIcon, DrawableIds.vibrateIcon);
                builder.p(DrawableIds.vibrateNotifyIcon);
                builder.r(context.getString(StringIds.vibrateText));
                builder.i(context.getString(StringIds.vibrateSubtitle));
            } else {
                views.setImageViewResource(ViewIds.widgetIcon, DrawableIds.ringIcon);
                builder.p(DrawableIds.ringNotifyIcon);
                builder.r(context.getString(StringIds.ringText));
                builder.i(context.getString(StringIds.ringSubtitle));
            }

            Notification mNotification = builder.b();

            // In silent or vibrate, the next alarm is the un-mute at the end time. For example, at
            // 22:30 with an end of 08:00, today's 08:00 has already passed, so one day is added
            // and the alarm fires at 08:00 tomorrow.
            if (action.equals(MUTE_IT_ACTION) || action.equals(VIBRATE_ONLY_ACTION)) {
                alarmTime.set(Calendar.HOUR_OF_DAY, prefs.getInt("muteEndHour", 8));
                alarmTime.set(Calendar.MINUTE, prefs.getInt("muteEndMinute", 0));
                alarmTime.set(Calendar.SECOND, 0);
                if (alarmTime.before(rightNow))
                    alarmTime.add(Calendar.DATE, 1);
                // The alarm is set only if auto un-mute is on; otherwise the branch at the bottom
                // cancels it.
                scheduleAlarm = unmute;

                if (scheduleAlarm) {
                    Log.d("MuteItWidget", "scheduled un-muting at " + new SimpleDateFormat("HH:mm").format(alarmTime.getTime()));
                }
                // Firing RING_NORMAL_ACTION back into this receiver restores normal mode, and that
                // run then schedules the next mute.
                oAlarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(RING_NORMAL_ACTION, null, context, MuteItWidget.class), PendingIntent.FLAG_IMMUTABLE);
            } else {
                // In normal mode, the next alarm is the mute at the start time, rolled to tomorrow
                // the same way; for example, 18:00 seen at 19:00 becomes 18:00 the next day.
                alarmTime.set(Calendar.HOUR_OF_DAY, prefs.getInt("muteStartHour", 18));
                alarmTime.set(Calendar.MINUTE, prefs.getInt("muteStartMinute", 0));
                alarmTime.set(Calendar.SECOND, 0);
                if (alarmTime.before(rightNow))
                    alarmTime.add(Calendar.DATE, 1);
                scheduleAlarm = mute;

                if (scheduleAlarm) {
                    Log.d("MuteItWidget", "scheduled muting at " + new SimpleDateFormat("HH:mm").format(alarmTime.getTime()));
                }
                oAlarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(MUTE_IT_ACTION, null, context, MuteItWidget.class), PendingIntent.FLAG_IMMUTABLE);
            }

            // The notification uses a fixed ID, so each refresh replaces the previous one; the
            // settings screen cancels it by the same ID.
            if (!prefs.getBoolean("disableNotifications", false))
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(13371338, mNotification);

            views.setOnClickPendingIntent(ViewIds.widgetIcon, oPendingIntentClick);
            views.setOnClickPendingIntent(ViewIds.widgetClickTarget, oPendingIntentClick);
            // Updating by ComponentName applies the views to every instance of this widget.
            ComponentName widget = new ComponentName(context, MuteItWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(widget, views);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.set is one-shot; the receiver sets the next alarm when this one
            // arrives. Cancel matches on the intent's action, so only the alarm this branch would
            // have set is removed.
            if (scheduleAlarm) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), oAlarmIntent);
            } else {
                Log.d("MuteItWidget", "canceled next auto (un-)muting at");
                alarmManager.cancel(oAlarmIntent);
            }
        } else {
            context.startService(new Intent(
                    action, null, context, WidgetUpdateService.class
            ));
        }

        // invoke local update action
        if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
            super.onReceive(context, intent);

        // Pairs with the acquire at the top.
        mWakeLock.release();
    }
}
