/*
 * Started service that redraws the widget, posts the status notification, and sets or cancels the
 * next timed alarm for the ringer mode named by the intent's action; it never changes the ringer
 * mode itself. MuteItWidget starts it below Android O after a change, and the settings screen
 * starts it on pause so that new schedule settings take effect. Its steps match the O-and-later
 * branch of MuteItWidget.onReceive. Its alarms are broadcasts to MuteItWidget, which makes the
 * change and, on older releases, calls back here. Each start finishes in one call and then stops.
 */
package com.misatix.android.muteit;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import app.resid.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WidgetUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null; // we don't allow binding
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does no work.
        if (intent == null)
            return START_STICKY_COMPATIBILITY;

        RemoteViews views = new RemoteViews(getPackageName(), LayoutIds.widgetLayout);

        // The action is expected to be one of MuteItWidget's three mode actions; any action other
        // than mute or vibrate is shown as normal ringing.
        String action = intent.getAction();
        Log.d("WidgetUpdateService", String.format("onStartCommand(), intent: %s", action));

        // The tap intent goes to MuteItWidget, which cycles the mode. Request code 0 with distinct
        // actions keeps it apart from the alarm intents.
        PendingIntent oPendingIntentClick = PendingIntent.getBroadcast(this, 0, new Intent(MuteItWidget.ACTION_CLICK, null, this, MuteItWidget.class), PendingIntent.FLAG_IMMUTABLE);

        Calendar rightNow = Calendar.getInstance();
        Calendar alarmTime = (Calendar) rightNow.clone();
        // Same keys and defaults as the settings screen and the widget.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean mute = prefs.getBoolean("useAutoMute", false);
        boolean unmute = prefs.getBoolean("useAutoUnMute", false);

        boolean scheduleAlarm = false;
        Intent alarmIntent;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.s(System.currentTimeMillis());
        builder.h(oPendingIntentClick);
        builder.j(getString(StringIds.appName));

        // Each branch sets the widget icon and passes that mode's drawable and string resources to
        // the builder.
        if (action.equals(MuteItWidget.MUTE_IT_ACTION)) {
            views.setImageViewResource(ViewIds.widgetIcon, DrawableIds.muteIcon);
            builder.p(DrawableIds.muteNotifyIcon);
            builder.r(getString(StringIds.muteText));
            builder.i(getString(StringIds.muteSubtitle));
        } else if (action.equals(MuteItWidget.VIBRATE_ONLY_ACTION)) {
            views.setImageViewResource(ViewIds.widgetIcon, DrawableIds.vibrateIcon);
            builder.p(DrawableIds.vibrateNotifyIcon);
            builder.r(getString(StringIds.vibrateText));
            builder.i(getString(StringIds.vibrateSubtitle));
        } else {
            views.setImageViewResource(ViewIds.widgetIcon, DrawableIds.ringIcon);
            builder.p(DrawableIds.ringNotifyIcon);
            builder.r(getString(StringIds.ringText));
            builder.i(getString(StringIds.ringSubtitle));
        }

        Notification mNotification = builder.b();

        // Silent or vibrate schedules the un-mute at the end time; normal schedules the mute at
        // the start time. A time already past today moves to tomorrow; for example, a start of
        // 18:00 seen at 20:15 gives 18:00 the next day.
        if (action.equals(MuteItWidget.MUTE_IT_ACTION) || action.equals(MuteItWidget.VIBRATE_ONLY_ACTION)) {
            alarmTime.set(Calendar.HOUR_OF_DAY, prefs.getInt("muteEndHour", 8));
            alarmTime.set(Calendar.MINUTE, prefs.getInt("muteEndMinute", 0));
            alarmTime.set(Calendar.SECOND, 0);
            if (alarmTime.before(rightNow))
                alarmTime.add(Calendar.DATE, 1);
            // The alarm is set only if the matching auto switch is on; otherwise it is cancelled
            // below.
            scheduleAlarm = unmute;

            if (scheduleAlarm) {
                Log.d("WidgetUpdateService", "scheduled un-muting at " + new SimpleDateFormat("HH:mm").format(alarmTime.getTime()));
            }
            alarmIntent = new Intent(MuteItWidget.RING_NORMAL_ACTION, null, this, MuteItWidget.class);
        } else {
            alarmTime.set(Calendar.HOUR_OF_DAY, prefs.getInt("muteStartHour", 18));
            alarmTime.set(Calendar.MINUTE, prefs.getInt("muteStartMinute", 0));
            alarmTime.set(Calendar.SECOND, 0);
            if (alarmTime.before(rightNow))
                alarmTime.add(Calendar.DATE, 1);
            scheduleAlarm = mute;

            if (scheduleAlarm) {
                Log.d("WidgetUpdateService", "scheduled muting at " + new SimpleDateFormat("HH:mm").format(alarmTime.getTime()));
            }
            alarmIntent = new Intent(MuteItWidget.MUTE_IT_ACTION, null, this, MuteItWidget.class);
        }
        // Built once for either branch. Since cancel compares actions, it only removes an alarm
        // with this branch's action.
        PendingIntent oAlarmIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        // Same fixed notification ID as the widget path, so this replaces any earlier
        // notification, and the settings screen can cancel it.
        if (!prefs.getBoolean("disableNotifications", false))
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(13371338, mNotification);

        views.setOnClickPendingIntent(ViewIds.widgetIcon, oPendingIntentClick);
        views.setOnClickPendingIntent(ViewIds.widgetClickTarget, oPendingIntentClick);
        ComponentName widget = new ComponentName(this, MuteItWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Updating by ComponentName refreshes every instance of the widget.
        manager.updateAppWidget(widget, views);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // One-shot: MuteItWidget receives it, changes the mode and sets the next alarm.
        if (scheduleAlarm) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), oAlarmIntent);
        } else {
            Log.d("WidgetUpdateService", "canceled next auto (un-)muting at");
            alarmManager.cancel(oAlarmIntent);
        }

        // The work is done, so the service stops and is not restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
