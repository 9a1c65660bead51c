/*
 * Test-side reader for what the app puts on screen. updateAppWidget stores the latest RemoteViews
 * in one static field that every test shares, and the static helpers read it back. widget, icon
 * and text throw if nothing was stored or posted, while notification and alarm return null, which
 * tests use for absence checks.
 */
package com.misatix.android.muteit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import app.resid.ViewIds;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;

/**
 * Keeps the RemoteViews the app gives for its widget, which Robolectric's own shadow drops, and
 * reads what the app shows: the widget, the status notification and the next alarms.
 */
@Implements(AppWidgetManager.class)
public class WidgetShadow extends ShadowAppWidgetManager {
    /**
     * Holds only the most recent update; each call replaces it, and tests reset it to null.
     */
    static RemoteViews views;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        WidgetShadow.views = views;
    }

    static View widget() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflating into a fresh FrameLayout gives real views, so tests can find and click them.
        return views.apply(context, new FrameLayout(context));
    }

    static int icon() {
        ImageView icon = widget().findViewById(ViewIds.widgetIcon);
        // Robolectric records the resource id a drawable was loaded from, which lets tests compare
        // against DrawableIds.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static Notification notification() {
        Context context = RuntimeEnvironment.getApplication();
        // Looks up the notification posted under this fixed id; null when none is showing.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(13371338);
    }

    static String text(String key) {
        return notification().extras.getCharSequence(key).toString();
    }

    /** The scheduled alarm that sends this action, or null. */
    static ScheduledAlarm alarm(String action) {
        Context context = RuntimeEnvironment.getApplication();
        // The first alarm whose pending intent carries the action wins.
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(action))
                return alarm;
        return null;
    }

    static String time(ScheduledAlarm alarm) {
        // DateFormat formats the millisecond count as a Number, in the default time zone, matching
        // the local times the app schedules.
        return new SimpleDateFormat("HH:mm:ss").format(alarm.triggerAtTime);
    }
}
