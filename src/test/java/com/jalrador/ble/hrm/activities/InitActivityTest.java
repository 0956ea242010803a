package com.jalrador.ble.hrm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Test
    public void launcherOpensSetup() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void closingAppFinishesWithoutSetup() {
        Intent closing = new Intent().putExtra("IsAppClosing", true);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, closing).setup().get();
        assertTrue(init.isFinishing());
        assertEquals(null, shadowOf(init).getNextStartedActivity());
    }
}
