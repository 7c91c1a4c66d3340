/*
 * Checks SplashActivity's first-run age check and how its stored result is used later. On a first
 * launch, a date picker asks for the birth date. The age worked out from that date goes into the
 * "confirmage" preferences, and MainActivity is started. A later launch skips the picker.
 * Separately, the stored "memAge" decides the maximum ad content rating that SearchActivity sets.
 */
package com.fendaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;


import com.fendaren.activity.DatePickerFragment;
import com.fendaren.activity.MainActivity;
import com.fendaren.activity.SearchActivity;
import com.fendaren.activity.SplashActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Opens the same named preferences file through the test application that the activities use.
     * The test can then read what SplashActivity wrote and write values the activities read.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("confirmage", Context.MODE_PRIVATE);

    @Test
    public void aFirstLaunchAsksTheBirthDateStoresTheAgeAndOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs work queued on the main looper, such as a pending fragment commit, so the picker
        // can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerFragment picker = (DatePickerFragment) splash.getFragmentManager().findFragmentByTag("Date Picker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        assertTrue(dialog.isShowing());

        // Sets a birth date exactly 13 years before today, so the whole-year age comes out as 13.
        // Calendar.MONTH is zero-based, as updateDate expects.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -13);
        dialog.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Each default passed here is the opposite of the expected value, so a key that was never
        // written fails the assertion.
        assertEquals(13, prefs.getInt("memAge", -1));
        assertFalse(prefs.getBoolean("over18", true));
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLaterLaunchOpensMainActivityAtOnce() {
        // With "dontshowagain" already true, no picker is shown and MainActivity is started during
        // setup.
        prefs.edit().putBoolean("dontshowagain", true).apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theStoredAgeSetsTheAdsContentRating() {
        // Pairs each age with its expected rating and tests each band at both ends: 0 and 6 give
        // G, 7 and 11 give PG, 12 and 15 give T, and 16 gives MA.
        int[] ages = {0, 6, 7, 11, 12, 15, 16};
        String[] ratings = {RequestConfiguration.MAX_AD_CONTENT_RATING_G, RequestConfiguration.MAX_AD_CONTENT_RATING_G,
                RequestConfiguration.MAX_AD_CONTENT_RATING_PG, RequestConfiguration.MAX_AD_CONTENT_RATING_PG,
                RequestConfiguration.MAX_AD_CONTENT_RATING_T, RequestConfiguration.MAX_AD_CONTENT_RATING_T,
                RequestConfiguration.MAX_AD_CONTENT_RATING_MA};
        for (int i = 0; i < ages.length; i++) {
            prefs.edit().putInt("memAge", ages[i]).apply();
            // Each pass builds a fresh SearchActivity, which reads the newly written age. The
            // assertion then reads the process-wide MobileAds request configuration that the
            // activity set.
            Robolectric.buildActivity(SearchActivity.class, new Intent()).setup();
            assertEquals("age " + ages[i], ratings[i], MobileAds.getRequestConfiguration().getMaxAdContentRating());
        }
    }
}
