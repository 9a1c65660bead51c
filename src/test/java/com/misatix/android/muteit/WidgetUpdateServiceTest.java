/*
 * Robolectric tests that run WidgetUpdateService directly through a service controller. A start
 * intent names a mode to show: the service redraws the widget and notification for it and
 * schedules alarms from the preferences, without changing the ringer. A null restart intent leaves
 * everything untouched. WidgetShadow.views is static and cleared before each test.
 */
package com.misatix.android.muteit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import app.resid.DrawableIds;
import app.resid.StringIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetWidget() {
        WidgetShadow.views = null;
    }

    @Test
    public void startShowsTheNamedStateAndSchedulesWithoutTouchingTheRinger() {
        // Only auto-unmute is on, so showing vibrate schedules just the unmute, at the default end
        // of 08:00.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useAutoUnMute", true).commit();
        Intent intent = new Intent(MuteItWidget.VIBRATE_ONLY_ACTION, null, app, WidgetUpdateService.class);
        Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, 1);

        // The ringer keeps its default normal mode even though the widget now shows vibrate.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        assertEquals(DrawableIds.vibrateIcon, WidgetShadow.icon());
        assertEquals(app.getString(StringIds.vibrateSubtitle), WidgetShadow.text(Notification.EXTRA_SUB_TEXT));
        assertEquals("08:00:00", WidgetShadow.time(WidgetShadow.alarm(MuteItWidget.RING_NORMAL_ACTION)));
    }

    @Test
    public void stickyRestartWithNullIntentDoesNothing() {
        WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class).create().get();

        // A null intent on restart returns START_STICKY_COMPATIBILITY and neither draws the widget
        // nor posts a notification.
        assertEquals(Service.START_STICKY_COMPATIBILITY, service.onStartCommand(null, 0, 1));
        assertNull(WidgetShadow.views);
        assertNull(WidgetShadow.notification());
    }
}
