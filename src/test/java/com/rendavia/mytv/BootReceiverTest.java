/*
 * Checks under Robolectric that a boot-completed broadcast starts SplashActivity in a new task
 * only when the shared "autoStart" preference is true. The helper writes the preference
 * synchronously, broadcasts, and drains the main looper before reading the started-activity queue.
 */
package com.rendavia.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent startedAfterBoot(boolean autoStart) {
        app.getSharedPreferences("xctv", 0).edit().putBoolean("autoStart", autoStart).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so without idling the receiver would not yet have run
        // and the queue would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheAppOnlyWhenAutoStartIsOn() {
        assertNull(startedAfterBoot(false));
        Intent started = startedAfterBoot(true);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // Masking keeps the check to that one flag, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
