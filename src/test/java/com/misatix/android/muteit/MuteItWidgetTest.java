/*
 * Robolectric tests for MuteItWidget as a broadcast receiver. Each test sends an action and checks
 * the ringer mode and ring-stream mute state. It also checks what the widget and status
 * notification show, read back through WidgetShadow, and which alarms got scheduled. Preferences
 * committed beforehand decide which alarms each action schedules or cancels. WidgetShadow.views is
 * a static field shared across tests, so it is cleared first to let null checks see only the
 * current test's updates.
 */
package com.misatix.android.muteit;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static com.misatix.android.muteit.MuteItWidget.ACTION_CLICK;
import static com.misatix.android.muteit.MuteItWidget.MUTE_IT_ACTION;
import static com.misatix.android.muteit.MuteItWidget.RING_NORMAL_ACTION;
import static com.misatix.android.muteit.MuteItWidget.VIBRATE_ONLY_ACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.resid.DrawableIds;
import app.resid.StringIds;
import app.resid.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MuteItWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void forgetWidget() {
        WidgetShadow.views = null;
    }

    /**
     * An explicit intent reaches the receiver without any intent filter. Idling the main looper
     * delivers it, so the receiver has finished before the caller asserts.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action, null, app, MuteItWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOnWidgetVibratesAndShowsIt() {
        // An update builds the widget's views first; clicking the applied icon fires its pending
        // intent, and the second idle delivers that click. From normal mode one tap gives vibrate.
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        WidgetShadow.widget().findViewById(ViewIds.widgetIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(DrawableIds.vibrateIcon, WidgetShadow.icon());
        assertEquals(app.getString(StringIds.appName), WidgetShadow.text(Notification.EXTRA_TITLE));
        assertEquals(app.getString(StringIds.vibrateText), WidgetShadow.text(Notification.EXTRA_TEXT));
        assertEquals(app.getString(StringIds.vibrateSubtitle), WidgetShadow.text(Notification.EXTRA_SUB_TEXT));
        assertEquals(DrawableIds.vibrateNotifyIcon, WidgetShadow.notification().getSmallIcon().getResId());
        // The notification names a channel, and that channel must exist in the notification
        // manager or the notification would not be shown.
        String channel = WidgetShadow.notification().getChannelId();
        assertNotNull(channel);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
    }

    @Test
    public void alarmsSwitchAndScheduleTheOtherSwitchAtTheTimesTheScreenShows() {
        // Both flags are on, so each action schedules the opposite switch.
        prefs.edit().putBoolean("useAutoMute", true).putBoolean("useAutoUnMute", true).commit();

        send(MUTE_IT_ACTION);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        // Muting schedules the unmute at the default end time of 08:00 as a wall-clock alarm that
        // wakes the device.
        ScheduledAlarm unmute = WidgetShadow.alarm(RING_NORMAL_ACTION);
        assertEquals(AlarmManager.RTC_WAKEUP, unmute.type);
        assertEquals("08:00:00", WidgetShadow.time(unmute));

        // Ringing normally in turn schedules the next mute at the default start of 18:00.
        send(RING_NORMAL_ACTION);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("18:00:00", WidgetShadow.time(WidgetShadow.alarm(MUTE_IT_ACTION)));
    }

    @Test
    public void otherBroadcastOnlyShowsTheModeInEffect() {
        // The mode is changed outside the widget; the ringer-change broadcast only makes it
        // redraw, leaving the mode as set.
        audio.setRingerMode(RINGER_MODE_VIBRATE);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(DrawableIds.vibrateIcon, WidgetShadow.icon());
        assertEquals(app.getString(StringIds.vibrateText), WidgetShadow.text(Notification.EXTRA_TEXT));
    }

    @Test
    public void nullIntentOrActionIsIgnored() {
        // A null intent and an intent with no action both end the receiver before it touches the
        // widget or the notification.
        new MuteItWidget().onReceive(app, null);
        new MuteItWidget().onReceive(app, new Intent());

        assertNull(WidgetShadow.views);
        assertNull(WidgetShadow.notification());
    }

    @Test
    @Config(shadows = RefusingAudio.class)
    public void refusedRingerChangeShowsErrorAndModeInEffect() {
        // Here every ringer change throws. The widget shows the error toast and then draws the
        // mode still in effect, normal, rather than the mode it asked for.
        send(ACTION_CLICK);

        assertEquals(app.getString(StringIds.muteErrorMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(DrawableIds.ringIcon, WidgetShadow.icon());
    }

    @Implements(AudioManager.class)
    public static class RefusingAudio extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setRingerMode(int ringerMode) {
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        }
    }

    // The rules the jobs rest on.

    @Test
    public void clicksCycleNormalVibrateSilentAndMuteTheStreams() {
        // Each click moves one step in the cycle normal, vibrate, silent, normal. The ring stream
        // is muted in the quiet modes and unmuted again on return to normal.
        send(ACTION_CLICK);
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));

        send(ACTION_CLICK);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(DrawableIds.muteIcon, WidgetShadow.icon());
        assertEquals(app.getString(StringIds.muteText), WidgetShadow.text(Notification.EXTRA_TEXT));

        send(ACTION_CLICK);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertEquals(DrawableIds.ringIcon, WidgetShadow.icon());
        assertEquals(app.getString(StringIds.ringSubtitle), WidgetShadow.text(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void nextAlarmFallsTodayOrTomorrow() {
        Calendar anHourAgo = Calendar.getInstance();
        anHourAgo.add(Calendar.HOUR_OF_DAY, -1);
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        // End and start both lie an hour in the past, so today's occurrence has already gone by.
        prefs.edit().putBoolean("useAutoUnMute", true).putBoolean("useAutoMute", true)
                .putInt("muteEndHour", anHourAgo.get(Calendar.HOUR_OF_DAY)).putInt("muteEndMinute", anHourAgo.get(Calendar.MINUTE))
                .putInt("muteStartHour", anHourAgo.get(Calendar.HOUR_OF_DAY)).putInt("muteStartMinute", anHourAgo.get(Calendar.MINUTE))
                .commit();

        // A past time rolls over to tomorrow. An alarm an hour before now, one day later, is 24 −
        // 1 = 23 hours away, for the unmute and likewise for the mute.
        send(VIBRATE_ONLY_ACTION);
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(23, hoursUntil(WidgetShadow.alarm(RING_NORMAL_ACTION)));
        send(RING_NORMAL_ACTION);
        assertEquals(23, hoursUntil(WidgetShadow.alarm(MUTE_IT_ACTION)));

        // Moving only the start an hour ahead puts the next mute later today, 1 hour away.
        prefs.edit().putInt("muteStartHour", inAnHour.get(Calendar.HOUR_OF_DAY)).putInt("muteStartMinute", inAnHour.get(Calendar.MINUTE)).commit();
        send(RING_NORMAL_ACTION);
        ScheduledAlarm mute = WidgetShadow.alarm(MUTE_IT_ACTION);
        assertEquals(1, hoursUntil(mute));
        // The alarm is set to the whole minute, so its seconds are 00 whatever second the test
        // ran.
        assertEquals(new SimpleDateFormat("HH:mm:00").format(inAnHour.getTime()), WidgetShadow.time(mute));
    }

    /** Hours from now to the alarm, rounded. */
    private static long hoursUntil(ScheduledAlarm alarm) {
        // Milliseconds are divided by 3,600,000 per hour and rounded, which absorbs the dropped
        // seconds. For example, 82,760,000 ms is 22.99 hours and becomes 23.
        return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 3600000.0);
    }

    @Test
    public void pendingAlarmIsCancelledWhenItsFlagIsOff() {
        prefs.edit().putBoolean("useAutoMute", true).commit();
        send(RING_NORMAL_ACTION);
        assertNotNull(WidgetShadow.alarm(MUTE_IT_ACTION));

        // Clearing the flag and sending again must remove the alarm already set, not just skip
        // setting a new one.
        prefs.edit().putBoolean("useAutoMute", false).commit();
        send(RING_NORMAL_ACTION);
        assertNull(WidgetShadow.alarm(MUTE_IT_ACTION));
    }

    @Test
    public void noNotificationWhenDisabled() {
        // The widget still updates to vibrate, but no notification is posted.
        prefs.edit().putBoolean("disableNotifications", true).commit();
        send(ACTION_CLICK);

        assertEquals(DrawableIds.vibrateIcon, WidgetShadow.icon());
        assertNull(WidgetShadow.notification());
    }
}
