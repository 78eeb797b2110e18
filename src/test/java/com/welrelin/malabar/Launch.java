/*
 * Static helpers for the tests: app starts the launcher activity against a local FTP server, and
 * waitUntil lets background threads finish while it runs the main looper.
 */
package com.welrelin.malabar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test helpers: the app launched as Android launches it, and waiting on its background work. */
final class Launch {

    private Launch() {
    }

    /** Starts the activity that the launcher intent names, up to resumed, with FTP on this machine. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> app() throws ClassNotFoundException {
        // Set before launch, because onCreate starts the FTP listing.
        Ftp.server = "127.0.0.1";
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher intent, so a test fails if MainActivity
        // stops being the launcher.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until done holds, while background threads work; fails after 10 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Robolectric runs posted main-thread work, such as runOnUiThread blocks and MAIN-mode
        // events, only when the looper is idled, so the looper is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so that a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }
}
