/*
 * Robolectric tests of feature unlocks and donations. Each test resets the app, opens MainActivity
 * through a kept controller and moves its pager to page 2, so the map's locked view is laid out
 * too. Without a paying helper, the tested purchases end in an error dialog, which
 * assertPurchaseFailed checks. PaidIabHelper.install puts a paying helper in place, optionally
 * holding owned purchases. Because PaymentActivity is instrumented, ShadowSystemClock moves the
 * clock it uses, and pausing then resuming makes the activity read its unlock state again.
 */
package com.jalrador.ble.hrm.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import com.jalrador.ble.billing.util.IabHelper;
import com.jalrador.ble.billing.util.PaidIabHelper;
import com.jalrador.ble.billing.util.Purchase;
import com.jalrador.ble.hrm.FreshApp;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 15: purchases and donations through the billing helper. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrador.ble.hrm.activities.PaymentActivity") // fake clock
public class PaymentActivityTest {

    /**
     * Kept for the pause and resume cycles in the expiry and inventory tests.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void resetState() {
        FreshApp.reset(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2); // map page too
        // Settles the page change before any isShown check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidAnswersLockFeaturesAndEveryPurchaseFails() {
        // Neither feature is unlocked on a fresh app.
        assertFalse(main.isHeartRateChartFeatureUnlocked() || main.isHeartRateMapFeatureUnlocked());
        assertTrue(main.findViewById(R.id.chartLockedGroup).isShown());
        assertTrue(main.findViewById(R.id.mapLockedGroup).isShown());

        main.findViewById(R.id.unlockChartFeatureButton).performClick();
        assertPurchaseFailed("heart_rate_chart");
        main.findViewById(R.id.unlockMapFeatureButton).performClick();
        assertPurchaseFailed("heart_rate_map");

        // Donate opens DonateActivity, which is built from the captured intent so its buttons can
        // be pressed.
        shadowOf(main).clickMenuItem(R.id.donate);
        Intent donate = shadowOf(main).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), donate.getComponent().getClassName());
        DonateActivity donateScreen = Robolectric.buildActivity(DonateActivity.class, donate).setup().get();
        int[] choices = {R.id.donate1RadioButton, R.id.donate5RadioButton, R.id.donate20RadioButton};
        String[] skus = {"donate_1", "donate_5", "donate_20"};
        // choices[i] and skus[i] go together; each pick must fail with its own product id.
        for (int i = 0; i < choices.length; i++) {
            ((RadioButton) donateScreen.findViewById(choices[i])).setChecked(true);
            donateScreen.findViewById(R.id.donateButton).performClick();
            assertPurchaseFailed(skus[i]);
        }
    }

    @Test
    public void paidUnlockStaysValidForSevenDays() {
        PaidIabHelper.install(main);
        main.findViewById(R.id.unlockChartFeatureButton).performClick();
        assertEquals(main.getString(R.string.thankYouForPurchaseString), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isHeartRateChartFeatureUnlocked());
        assertFalse(main.isHeartRateMapFeatureUnlocked());
        assertFalse(main.findViewById(R.id.chartLockedGroup).isShown());

        // Expiry check: 7 days less 1 minute is still within the limit, and 2 more minutes puts it
        // at 7 days and 1 minute, which is past it.
        ShadowSystemClock.advanceBy(Duration.ofDays(7).minusMinutes(1));
        controller.pause().resume();
        assertTrue(main.isHeartRateChartFeatureUnlocked());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        controller.pause().resume();
        assertFalse(main.isHeartRateChartFeatureUnlocked());
        assertTrue(main.findViewById(R.id.chartLockedGroup).isShown());
    }

    @Test
    public void ownedItemsUnlockOnlyWithTheAppsPayload() {
        // The app's payload is read by reflection. Only the map purchase carries it; the chart
        // purchase has a different payload and must not unlock.
        String payload = ReflectionHelpers.getStaticField(PaymentActivity.class, "DEVELOPER_PAYLOAD");
        IabHelper helper = PaidIabHelper.install(main, new Purchase("heart_rate_map", payload),
                new Purchase("heart_rate_chart", "made elsewhere"));
        // The activity's own inventory listener handles the owned items.
        helper.queryInventoryAsync(ReflectionHelpers.getField(main, "mGotInventoryListener"));
        controller.pause().resume(); // read back from what was stored
        assertTrue(main.isHeartRateMapFeatureUnlocked());
        assertFalse(main.isHeartRateChartFeatureUnlocked());
        assertFalse(main.findViewById(R.id.mapLockedGroup).isShown());
    }

    private static void assertPurchaseFailed(String sku) {
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message has to start with the purchase-error text and name the product id followed
        // by a period.
        assertTrue(message, message.startsWith("Error: Error purchasing: "));
        assertTrue(message, message.contains(" " + sku + "."));
        // Clears the dialog so the next assertion cannot pass on this one.
        ShadowAlertDialog.reset();
    }
}
