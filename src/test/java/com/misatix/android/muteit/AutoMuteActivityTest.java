/*
 * Robolectric tests for the auto-mute screen. They check that it shows stored or default times and
 * writes each edit straight into the default shared preferences. They also check that pausing it
 * starts WidgetUpdateService, whose run schedules the next alarm from those preferences. Its ad
 * setup fills the banner container at once and loads an interstitial only after 30 seconds while
 * the screen stays in front. The loaded interstitial sits in a static field that outlives each
 * activity, so it is cleared before every test and read back through reflection.
 */
package com.misatix.android.muteit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TimePicker;

import app.resid.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoMuteActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen reads and writes this default preferences file; the tests start with no keys in
     * it, so the pickers show the defaults 18:00 and 08:00.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void forgetInterstitial() {
        // The field is static, so an ad loaded in one test would still be there in the next and
        // hide whether a load happened.
        ReflectionHelpers.setStaticField(AutoMuteActivity.class, "interstitialAd", null);
    }

    private Object interstitial() {
        return ReflectionHelpers.getStaticField(AutoMuteActivity.class, "interstitialAd");
    }

    @Test
    public void screenSavesEditsAndLeavingItSchedulesTheTimesShown() {
        // The widget posts the status notification, which "no notification" removes below.
        app.sendBroadcast(new Intent(MuteItWidget.RING_NORMAL_ACTION, null, app, MuteItWidget.class));
        // The broadcast is only queued; idling the main looper runs the widget's receiver before
        // the notification is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(WidgetShadow.notification());
        ActivityController<AutoMuteActivity> screen = Robolectric.buildActivity(AutoMuteActivity.class).setup();
        TimePicker start = screen.get().findViewById(ViewIds.startTimePicker);
        TimePicker end = screen.get().findViewById(ViewIds.endTimePicker);
        assertTrue(start.is24HourView());
        // Reading hours and minutes through one format string compares both pickers in a single
        // assertion, e.g. 18:00 start and 08:00 end.
        assertEquals("18:00 08:00", String.format("%02d:%02d %02d:%02d", start.getHour(), start.getMinute(), end.getHour(), end.getMinute()));
        // The time pickers stay disabled until auto-mute is checked.
        assertFalse(start.isEnabled());

        // The click alone stores the flag, with no pause needed, as the next two assertions show.
        screen.get().findViewById(ViewIds.useAutoMuteCheckBox).performClick();
        assertTrue(start.isEnabled());
        assertTrue(prefs.getBoolean("useAutoMute", false));
        // Setting the hour in code fires the picker's change listener, which saves 7 under
        // muteEndHour at once.
        end.setHour(7);
        assertEquals(7, prefs.getInt("muteEndHour", 8));
        screen.get().findViewById(ViewIds.disableNotificationsCheckBox).performClick();
        // Turning notifications off takes down the notification already posted, not just later
        // ones.
        assertNull(WidgetShadow.notification());

        // Pausing hands a RING_NORMAL_ACTION intent to WidgetUpdateService. Robolectric only
        // records the start, so the service is then built and run by hand with that same intent.
        screen.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MuteItWidget.RING_NORMAL_ACTION, started.getAction());
        Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
        // useAutoMute was turned on above, so the service schedules the mute alarm at the start
        // time shown, 18:00.
        assertEquals("18:00:00", WidgetShadow.time(WidgetShadow.alarm(MuteItWidget.MUTE_IT_ACTION)));
    }

    @Test
    public void consentFormClosesThenBannerAndDelayedInterstitialLoad() {
        AutoMuteActivity screen = Robolectric.buildActivity(AutoMuteActivity.class).setup().get();
        // In these tests the consent form closes as soon as it is shown, which lets the screen go
        // on and put a single view into the banner container.
        assertEquals(1, ((ViewGroup) screen.findViewById(ViewIds.adBannerContainer)).getChildCount());

        // Idling only 29 of the 30 seconds shows that the interstitial load is delayed, not run
        // during setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(interstitial());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(interstitial());
    }

    // The rules the screen rests on.

    @Test
    public void leavingTheScreenDropsQueuedInterstitialLoads() {
        // The screen is paused before the delayed load is due; idling twice that delay proves
        // pausing removes the queued load instead of only postponing it.
        Robolectric.buildActivity(AutoMuteActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertNull(interstitial());
    }

    @Test
    public void storedTimesAreShownButNotWrittenBack() {
        // commit writes synchronously, so the values are in place before the screen reads them in
        // setup.
        prefs.edit().putInt("muteStartHour", 21).putInt("muteStartMinute", 15).commit();
        ActivityController<AutoMuteActivity> screen = Robolectric.buildActivity(AutoMuteActivity.class).setup();
        // A pause and resume both reload and save, so the stored start time must survive that
        // round trip.
        screen.pause().resume();

        TimePicker start = screen.get().findViewById(ViewIds.startTimePicker);
        assertEquals(21, (int) start.getHour());
        assertEquals(15, (int) start.getMinute());
        // Showing the end default of 08:00 must not store it; the keys stay absent when the user
        // changed nothing.
        assertFalse(prefs.contains("muteEndHour"));
        assertFalse(prefs.contains("muteEndMinute"));
    }
}
