package com.elvoto.enshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app as Android does, with Robolectric as the host. It opens the
 * manifest's launcher activity, starts each screen that one starts, for 15 seconds, and prints
 * the screen it reaches. The backend is taken from -Denshop.baseUrl (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String screen = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        Activity activity = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (activity == null || shadowOf(activity).peekNextStartedActivity() != null) {
                if (activity != null) {
                    intent = shadowOf(activity).getNextStartedActivity();
                    screen = intent.getComponent().getClassName();
                }
                System.out.println("Screen: " + screen);
                activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Reached: " + activity.getClass().getSimpleName());
    }
}
