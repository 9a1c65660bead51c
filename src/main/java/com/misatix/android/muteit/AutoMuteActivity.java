/*
 * Settings screen for timed muting. It loads the stored schedule and switches from the default
 * shared preferences into two 24-hour time pickers and three check boxes, and writes each user
 * change back under the same keys that MuteItWidget and WidgetUpdateService read. Picker changes
 * are saved only while timeListening is true: onResume sets it after restoring the values, and
 * onPause clears it. On pause it starts WidgetUpdateService with an action for the current ringer
 * mode, so the widget, the notification and the pending alarm follow the new settings. Alongside
 * this it requests ad consent, then loads a banner and a delayed interstitial.
 */
package com.misatix.android.muteit;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import ads.BannerAds;

import app.resid.LayoutIds;
import app.resid.ViewIds;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class AutoMuteActivity extends Activity {

    /**
     * Held statically so the listeners, onPause and onResume all reach the same pickers; onCreate
     * assigns them, and every later method relies on that having run.
     */
    private static TimePicker startTimePicker;
    private static TimePicker endTimePicker;
    /**
     * Set to this activity in onCreate; onPause uses it to read the ringer mode and to start the
     * service.
     */
    private static Context appContext;
    private static SharedPreferences prefs;
    /**
     * Shared by all instances. loadAdRunnable is posted here with a delay, and onPause removes
     * every pending post of it, so an interstitial loads only if the screen stays in front long
     * enough.
     */
    private static Handler handler = new Handler();
    ConsentForm consentForm;
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * Gate for the picker listeners: false while onResume writes stored values into the pickers
     * and after onPause, so only user edits reach the preferences.
     */
    boolean timeListening;
    /**
     * Copies of the check-box preferences, loaded in onCreate and updated by each box's listener.
     */
    boolean useAutoMute;
    boolean useAutoUnMute;
    boolean disableNotifications;
    /**
     * Holds the last loaded interstitial until it is dismissed; being static, a later instance of
     * the activity sees the same ad.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Each run starts one interstitial load. A failed load is ignored. A success stores the ad and
     * attaches a callback that clears the field once the ad is dismissed, so a shown ad is not
     * kept.
     */
    private Runnable loadAdRunnable = new Runnable() {
        public void run() {
            FullScreenContentCallback fullScreenCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialAd = null;
                        }
                    };
            InterstitialAd.load(
                    AutoMuteActivity.this,
                    "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(fullScreenCallback);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    });
        }
    };


    /**
     * Hands the keyword set and the consent and banner container view IDs to BannerAds; it is
     * called from the consent callbacks below.
     */
    public void loadBannerAd() {
        Set<String> categories = new HashSet<>();
        categories.add("mute");
        categories.add("silent");
        BannerAds.loadBanner(this, "ca-app-pub-0000000000000000/0000000001", ViewIds.consentContainer, ViewIds.adBannerContainer, categories);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("AutoMuteActivity", "onCreate()");

        // The layout must be set before any findViewById call below can find the pickers and
        // boxes.
        setContentView(LayoutIds.mainLayout);

        appContext = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        timeListening = false;

        startTimePicker = findViewById(ViewIds.startTimePicker);
        startTimePicker.setIs24HourView(true);
        // The start time is where the widget code schedules muting while the ringer is normal. It
        // is saved as an hour and minute pair, with apply, so the write does not block the UI
        // thread.
        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (timeListening) {
                    prefs.edit().
                            putInt("muteStartHour", view.getCurrentHour()).
                            putInt("muteStartMinute", view.getCurrentMinute()).
                            apply();
                }
            }
        });

        endTimePicker = findViewById(ViewIds.endTimePicker);
        endTimePicker.setIs24HourView(true);
        // The end time is where the un-mute alarm is scheduled while the ringer is silent or
        // vibrating.
        endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (timeListening) {
                    prefs.edit().
                            putInt("muteEndHour", view.getCurrentHour()).
                            putInt("muteEndMinute", view.getCurrentMinute()).
                            apply();
                }
            }
        });

        CheckBox useAutoMuteCheckBox = findViewById(ViewIds.useAutoMuteCheckBox);
        // A missing preference means off. The picker is enabled only while its feature is on, both
        // here and in the listener.
        this.useAutoMute = prefs.getBoolean("useAutoMute", false);
        useAutoMuteCheckBox.setChecked(this.useAutoMute);
        startTimePicker.setEnabled(this.useAutoMute);
        useAutoMuteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("AutoMuteActivity", "useAutoMute.onCheckedChanged()");
                startTimePicker.setEnabled(isChecked);
                AutoMuteActivity.this.useAutoMute = isChecked;

                // Saved at once, but the alarm itself changes only when onPause starts
                // WidgetUpdateService.
                prefs.edit().putBoolean("useAutoMute", isChecked).apply();
            }
        });

        CheckBox useAutoUnMuteCheckBox = findViewById(ViewIds.useAutoUnMuteCheckBox);
        this.useAutoUnMute = prefs.getBoolean("useAutoUnMute", false);
        useAutoUnMuteCheckBox.setChecked(this.useAutoUnMute);
        endTimePicker.setEnabled(this.useAutoUnMute);
        useAutoUnMuteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("AutoMuteActivity", "useAutoUnMute.onCheckedChanged()");
                endTimePicker.setEnabled(isChecked);
                AutoMuteActivity.this.useAutoUnMute = isChecked;

                prefs.edit().putBoolean("useAutoUnMute", isChecked).apply();
            }
        });

        CheckBox disableNotificationsCheckBox = findViewById(ViewIds.disableNotificationsCheckBox);
        this.disableNotifications = prefs.getBoolean("disableNotifications", false);
        disableNotificationsCheckBox.setChecked(this.disableNotifications);
        disableNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("AutoMuteActivity", "disableNotifications.onCheckedChanged()");
                AutoMuteActivity.this.disableNotifications = isChecked;

                // Checking the box removes the notification already shown, using the same ID that
                // the widget and the service post under. Unchecking posts nothing until the next
                // widget refresh.
                if (isChecked)
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(13371338);

                prefs.edit().putBoolean("disableNotifications", isChecked).apply();
            }
        });

        String[] publisherIds = {"pub-0000000000000000"};
        // Consent is requested on each create. The banner loads on every path except a form error
        // or a failed update.
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                AutoMuteActivity.this.consentStatus = consentStatus;

                // Any status other than UNKNOWN posts an interstitial load 45 seconds later.
                if (consentStatus != ConsentStatus.UNKNOWN)
                    handler.postDelayed(loadAdRunnable, 45000L);

                // With an UNKNOWN status, the result of the check on ConsentInformation decides
                // between showing a consent form and loading the banner at once.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    if (ConsentInformation.getInstance(AutoMuteActivity.this).h()) {
                        URL privacyUrl = null;
                        // The URL is a constant; if its construction still throws, null is passed
                        // to the form builder.
                        try {
                            privacyUrl = new URL("https://policy.example/privacy-policy");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        consentForm = new ConsentForm.Builder(AutoMuteActivity.this, privacyUrl)
                                .withListener(new ConsentFormListener() {
                                    @Override
                                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                        // The closed form reports the new status, which replaces
                                        // the stored one before the same known-status check as
                                        // above.
                                        AutoMuteActivity.this.consentStatus = consentStatus;

                                        if (consentStatus != ConsentStatus.UNKNOWN)
                                            handler.postDelayed(loadAdRunnable, 45000L);

                                        // The banner loads once the form closes, whatever status
                                        // was chosen.
                                        loadBannerAd();
                                    }

                                    @Override
                                    public void onConsentFormError(String errorDescription) {
                                        Log.d("AutoMuteActivity", "Consent form error.");
                                    }

                                    @Override
                                    public void c() {
                                        // Any exception from this call is swallowed, so the
                                        // listener never throws.
                                        try {
                                            consentForm.n();
                                        } catch (Exception ignore) {
                                        }
                                    }

                                    @Override
                                    public void d() {
                                    }
                                })
                                .j().i().g();
                        consentForm.m();
                    } else {
                        loadBannerAd();
                    }
                } else {
                    loadBannerAd();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("AutoMuteActivity", "onPause()");

        startTimePicker.clearFocus();
        endTimePicker.clearFocus();
        timeListening = false;

        // Drops all pending interstitial loads posted by onResume or by the consent callbacks, so
        // none starts while the screen is hidden.
        handler.removeCallbacks(loadAdRunnable);

        AudioManager mSystem = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        // Every mode other than normal, vibrate included, sends MUTE_IT_ACTION. The service then
        // shows the mute icon and, if auto un-mute is on, schedules the un-mute at the end time;
        // for normal it handles the start time instead. This is how changes made on this screen
        // reach the alarms.
        Intent intent = new Intent((mSystem.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) ?
                MuteItWidget.RING_NORMAL_ACTION : MuteItWidget.MUTE_IT_ACTION, null, appContext, WidgetUpdateService.class);
        appContext.startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("AutoMuteActivity", "onResume()");

        // first set the opposite times ...
        startTimePicker.setCurrentHour(23 - prefs.getInt("muteStartHour", 18));
        // A valid hour subtracted from 23 never equals itself, and a minute subtracted from 59
        // never does either, so the stored values set next always differ from these. With the
        // default start of 18:00, the picker goes to 5:59 and then back to 18:00. The defaults of
        // 18:00 and 08:00 match the widget code.
        startTimePicker.setCurrentMinute(59 - prefs.getInt("muteStartMinute", 0));
        endTimePicker.setCurrentHour(23 - prefs.getInt("muteEndHour", 8));
        endTimePicker.setCurrentMinute(59 - prefs.getInt("muteEndMinute", 0));
        // ... then the stored ones
        startTimePicker.setCurrentHour(prefs.getInt("muteStartHour", 18));
        startTimePicker.setCurrentMinute(prefs.getInt("muteStartMinute", 0));
        endTimePicker.setCurrentHour(prefs.getInt("muteEndHour", 8));
        endTimePicker.setCurrentMinute(prefs.getInt("muteEndMinute", 0));

        // Picker changes are saved only from here on, so neither round of sets above writes
        // anything.
        timeListening = true;

        // Posted on every resume; onPause removes it if the screen leaves within 30 seconds.
        handler.postDelayed(loadAdRunnable, 30000L);
    }
}
